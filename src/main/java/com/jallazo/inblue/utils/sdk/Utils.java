/*
 * Static helpers for the SDK. They cover big-endian conversions between numbers, UUIDs, hex
 * strings and byte arrays, and device capability checks that ask InBlueCapabilities and allow the
 * action by default. They also include an RxJava retry policy that resubscribes after a fixed
 * delay. The byte helpers come in inverse pairs, such as intToByteArray with getIntFromByteArray
 * and UuidToByteArray with getUuidFromByteArray.
 */
package com.jallazo.inblue.utils.sdk;

import com.jallazo.inblue.utils.sdk.api.ICapabilities;
import com.jallazo.inblue.utils.sdk.api.InBlueCapabilities;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Utils class.
 * <p>
 * This is a static class for general use utilities in SDK layer.
 *
 */
public final class Utils {

    /**
     * Prevent from instantiating.
     */
    public Utils() {
        // The constructor is public, but any instantiation fails here, so every member is used
        // statically.
        throw new AssertionError();
    }

    /**
     * Converts {@link UUID} into byte array.
     *
     * @param uuid UUID   - UUID representation {@link UUID}.
     * @return Byte array representation of the UUID object.
     */
    public static byte[] UuidToByteArray(UUID uuid) {
        // Produces 16 bytes, most significant half first, each half big-endian.
        // getUuidFromByteArray reads them back in the same order.
        byte[] mostSigBytes = longToByteArray(uuid.getMostSignificantBits());
        byte[] leastSigBytes = longToByteArray(uuid.getLeastSignificantBits());

        return concat(mostSigBytes, leastSigBytes);
    }

    /**
     * Converts byte array into hex string.
     *
     * @param bytes The bytes to convert.
     * @return Hex string representation of the bytes.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        if (bytes == null) {
            return "Null";
        }

        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // With a Byte argument, %02X prints the unsigned value, so (byte) -1 becomes "FF" and
        // {0x0A, -1} becomes "0AFF". A null array returns the text "Null" instead.
        for (byte b : bytes)
            sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /**
     * Converts byte into boolean.
     *
     * @param b bute
     * @return boolean representation of the byte.
     */
    public static boolean byteToBoolean(byte b) {
        return b != 0;
    }

    /**
     * Converts byte into float.
     *
     * @param b bute
     * @return float representation of the byte.
     */
    public static float byteToFloat(byte b) {
        // Masking treats the byte as unsigned: (byte) -1 gives 255.0f, so results lie between 0
        // and 255.
        return (float) (b & 0xFF);
    }

    /**
     * Concatenates two byte arrays.
     *
     * @param leftArray  left byte array
     * @param rightArray right byte array
     * @return Concatenates byte array.
     */
    public static byte[] concat(byte[] leftArray, byte[] rightArray) {
        // copyOf allocates the full length with the left bytes in front and zeros after them, and
        // arraycopy then overwrites those zeros with the right array. A null argument throws
        // NullPointerException.
        byte[] concatenatedArray = Arrays.copyOf(leftArray, leftArray.length + rightArray.length);
        System.arraycopy(rightArray, 0, concatenatedArray, leftArray.length, rightArray.length);

        return concatenatedArray;
    }

    /**
     * Converts byte table into string.
     *
     * @param bytes byte table
     * @return hex string representation of the byte.
     */
    public static String getHexString(byte[] bytes) {
        if (bytes == null) {
            return "Null";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Works like byteArrayToHexString, but every byte is followed by a space, including the
        // last: {0x0A, -1} gives "0A FF ".
        for (byte bt : bytes)
            sb.append(String.format("%02X ", bt));
        return sb.toString();
    }

    /**
     * Converts byte array into int.
     *
     * @param bytes byte
     * @return integer representation of the byte.
     */
    public static int getIntFromByteArray(byte[] bytes) {
        int length = bytes.length;
        int n = 0;
        for (int i = 0; i < length; ++i) {
            // Big-endian: the first byte is shifted highest, so {0x01, 0x02} gives 0x0102 = 258.
            // The sum is computed as a long and narrowed to int by +=, so only the last four bytes
            // count, and {0xFF, 0xFF, 0xFF, 0xFF} gives -1. An empty array gives 0.
            n += ((long) (bytes[i] & 0xff)) << 8 * (length - i - 1);
        }
        return n;
    }

    /**
     * Converts byte array into long.
     *
     * @param bytes byte
     * @return long representation of the byte.
     */
    public static long getLongFromByteArray(byte[] bytes) {
        int length = bytes.length;
        long n = 0L;
        for (int i = 0; i < length; ++i) {
            // Same big-endian sum, kept in a long, so it holds up to eight bytes: {0x01, 0x00}
            // gives 256, and an empty array gives 0.
            n += ((long) (bytes[i] & 0xff)) << 8 * (length - i - 1);
        }
        return n;
    }

    /**
     * Converts byte array into uuid.
     *
     * @param bytes byte
     * @return UUID representation of the byte.
     */
    public static String getUuidFromByteArray(byte[] bytes) {
        ByteBuffer bb = ByteBuffer.wrap(bytes);
        // Reads the first 16 bytes as two big-endian longs and returns the UUID in its hyphenated
        // text form. Fewer than 16 bytes throws BufferUnderflowException, and any extra bytes are
        // ignored.
        return new UUID(bb.getLong(), bb.getLong()).toString();
    }

    /**
     * Converts string into byte array.
     *
     * @param s string input
     * @return converted byte array.
     * @throws IllegalArgumentException if string length is odd or invalid hex char.
     */
    public static byte[] hexStringToByteArray(String s) throws IllegalArgumentException {
        int len = s.length();
        // Each byte needs two digits, so odd lengths are rejected before any parsing. An empty
        // string yields an empty array, and null throws NullPointerException.
        if (len % 2 != 0) {
            throw new IllegalArgumentException("Odd string length");
        }
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int firstDigit = Character.digit(s.charAt(i), 16);
            int secondDigit = Character.digit(s.charAt(i + 1), 16);
            if (firstDigit < 0) {
                throw new IllegalArgumentException("Invalid character in hexstring: " + s.charAt(i));
            }
            if (secondDigit < 0) {
                throw new IllegalArgumentException("Invalid character in hexstring: " + s.charAt(i + 1));
            }
            // Character.digit accepts both letter cases: "aF" gives 10 * 16 + 15 = 175, which is
            // stored as (byte) -81.
            data[i / 2] = (byte) ((firstDigit << 4) + secondDigit);
        }
        return data;
    }

    /**
     * Converts int into byte array.
     *
     * @param x int value
     * @return converted byte array.
     */
    public static byte[] intToByteArray(int x) {
        // Big-endian: 258 gives {0, 0, 1, 2}. Each unsigned shift moves the wanted eight bits to
        // the bottom, and the byte cast keeps only those.
        return new byte[]{(byte) (x >>> 24),
                (byte) (x >>> 16),
                (byte) (x >>> 8),
                (byte) x};
    }

    /**
     * Checks if current device is able to lock unlock.
     *
     * @return true if affermative.
     */
    public static boolean isAbleToLockUnlock() {
        // Each call builds a new InBlueCapabilities. A null capability set or any exception during
        // the lookup yields true, so the action is allowed unless the capabilities report
        // otherwise.
        try {
            ICapabilities capabilities = new InBlueCapabilities();
            ICapabilities.Capabilities deviceCapabilities = capabilities.getDeviceCapabilities();
            if (deviceCapabilities == null) {
                return true;
            } else {
                return deviceCapabilities.isAbleToLockUnlock();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return true;
    }

    /**
     * Checks if current device is able pair.
     *
     * @return true if affermative.
     */
    public static boolean isAbleToPair() {
        // Same default as isAbleToLockUnlock: null capabilities or an exception give true.
        try {
            ICapabilities capabilities = new InBlueCapabilities();
            ICapabilities.Capabilities deviceCapabilities = capabilities.getDeviceCapabilities();
            if (deviceCapabilities == null) {
                return true;
            } else {
                return deviceCapabilities.isAbleToPair();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return true;
    }

    /**
     * Checks if current device is able pre authenticate.
     *
     * @return true if affermative.
     */
    public static boolean isAbleToPreAuthent() {
        try {
            ICapabilities capabilities = new InBlueCapabilities();
            ICapabilities.Capabilities deviceCapabilities = capabilities.getDeviceCapabilities();
            if (deviceCapabilities == null) {
                return true;
            } else {
                return deviceCapabilities.isAbleToPreAuthentication();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return true;
    }

    /**
     * Checks if current device is able to scan and connect.
     *
     * @return true if affermative.
     */
    public static boolean isAbleToScanConnect() {
        try {
            ICapabilities capabilities = new InBlueCapabilities();
            ICapabilities.Capabilities deviceCapabilities = capabilities.getDeviceCapabilities();
            if (deviceCapabilities == null) {
                return true;
            } else {
                return deviceCapabilities.isAbleToScanConnect();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return true;
    }

    /**
     * Checks if current device is able to scan in background.
     *
     * @return true if affermative.
     */
    public static boolean isAbleToScanInBackground() {
        // Falls back to true in the same two cases as the other capability checks.
        try {
            ICapabilities capabilities = new InBlueCapabilities();
            ICapabilities.Capabilities deviceCapabilities = capabilities.getDeviceCapabilities();
            if (deviceCapabilities == null) {
                return true;
            } else {
                return deviceCapabilities.isAbleToScanInBackground();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return true;
    }

    /**
     * Compares length bytes of buf starting at offset with second starting at index. A length of 0
     * returns true, and a range running past either array throws ArrayIndexOutOfBoundsException
     * instead of returning false.
     */
    public static boolean isByteArrayEqual(byte[] buf, int offset, byte second[], int index, int length) {
        for (int i = 0; i < length; i++)
            if (buf[offset + i] != second[index + i])
                return false;
        return true;
    }

    /**
     * Converts long into byte array.
     *
     * @param x long value
     * @return converted byte array.
     */
    public static byte[] longToByteArray(long x) {
        // Eight bytes, big-endian, the inverse of getLongFromByteArray on eight bytes: 256L gives
        // {0, 0, 0, 0, 0, 0, 1, 0}.
        return new byte[]{(byte) (x >>> 56),
                (byte) (x >>> 48),
                (byte) (x >>> 40),
                (byte) (x >>> 32),
                (byte) (x >>> 24),
                (byte) (x >>> 16),
                (byte) (x >>> 8),
                (byte) x};
    }

    /**
     * Converts a list of byte to a list of byte array.
     *
     * @param tableByte byte to convert
     * @return {@link ArrayList<byte[]>}.
     */
    public static ArrayList<byte[]> tableByteToByteArray(byte[][] tableByte) {
        // Only the outer list is new. It holds the same inner arrays as tableByte, so a byte
        // changed through one is seen through the other.
        return new ArrayList<>(Arrays.asList(tableByte));
    }

    /**
     * RetryWithDelay class.
     * <p>
     * Retries a failed Observable after a fixed delay, up to a maximum number of attempts.
     *
     */
    public static class RetryWithDelay implements Function<Observable<? extends Throwable>, Observable<?>> {

        /**
         * Counts errors, not retries: the error numbered maxRetries is passed on, so at most
         * maxRetries - 1 resubscriptions take place.
         */
        public final int maxRetries;
        public final int delayMillis;
        /**
         * Stored on the instance and never reset, so reusing one RetryWithDelay for another
         * subscription continues the earlier count.
         */
        public int retryCount;

        public RetryWithDelay(final int maxRetries, final int delayMillis) {
            this.maxRetries = maxRetries;
            this.delayMillis = delayMillis;
            this.retryCount = 0;
        }

        @Override
        public Observable<?> apply(Observable<? extends Throwable> attempts) {
            return attempts
                    .flatMap(new Function<Throwable, Observable<?>>() {
                        @Override
                        public Observable<?> apply(Throwable throwable) {
                            // The pre-increment counts this error before the test. With maxRetries
                            // 3, errors 1 and 2 each wait delayMillis and resubscribe, and error 3
                            // goes downstream. A maxRetries of 1 or less passes the first error
                            // straight through.
                            if (++retryCount < maxRetries) {
                                // When this Observable calls onNext, the original
                                // Observable will be retried (i.e. re-subscribed).
                                return Observable.timer(delayMillis,
                                        TimeUnit.MILLISECONDS);
                            }

                            // Max retries hit. Just pass the error along.
                            return Observable.error(throwable);
                        }
                    });
        }
    }
}
