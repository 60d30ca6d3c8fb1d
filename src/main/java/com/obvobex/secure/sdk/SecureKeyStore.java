/*
 * Manages keys held under string aliases in one KeyStore that is built on first use and cached on
 * the single instance, and uses those keys to encrypt and decrypt byte arrays. Most class names,
 * method names, algorithm strings and log texts are produced at run time by decodeChars or
 * decodeBytes from static tables set up in the static initializer, and the library calls are then
 * made through reflection with the wrapped cause rethrown. Keys come from three sources: an entry
 * of 2048 bits made by generateKeyPair, whose certificate supplies a public key; a secret key
 * created by getSecretKey or getEncryptionKey when the alias lookup returns null; and a public key
 * parsed from a Base64 string by decodePublicKey. The cipher methods catch an Exception, log it
 * and return null instead of throwing. Most methods also rewrite the static counters sequence and
 * state, and several parity checks read them.
 */
package com.obvobex.secure.sdk;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.telephony.cdma.CdmaCellLocation;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.cysaria.stream.IntHolder;
import com.cysaria.stream.ReflectionCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Keystore helper working on keys by alias. Class, method and algorithm names are decoded
 * at runtime from the char and byte tables and resolved reflectively.
 */
class SecureKeyStore {
    /**
     * Byte source that decodeText reads; assigned by initDecodeTable as the first step of static
     * initialization.
     */
    public static byte[] decodeTable = null;
    public static int decodeTableParam = 0;
    /**
     * The shared object handed out by getInstance; it is created lazily under the class lock and
     * never replaced once set.
     */
    private static SecureKeyStore instance;
    /**
     * Characters that decodeChars reads at offset + index. initCharTable fills it with 520
     * entries, so every offset + length passed to decodeChars must stay at or below 520.
     */
    private static char[] charTable;
    /**
     * Read by decodeBytes for its per-byte steps, and also indexed directly by the callers to form
     * the first two decodeBytes arguments; assigned by initByteTable.
     */
    public static byte[] byteTable = null;
    /**
     * Passed unchanged as the third argument to the four-argument helper in decodeChars; set once
     * in initCharTable.
     */
    private static long keySeed;
    /**
     * Ends up as 54 or 55, chosen by initByteTable from the parity of its counter. Callers mix it
     * into decodeBytes arguments with & 0x5b, | 0x180 or by subtracting 5, so the choice changes
     * which entries are read.
     */
    public static int byteTableMask;
    // Counters driving the branch predicates below
    private static int stepA;
    /**
     * stepA and stepB are only touched in the second loop of decodeChars, each one recomputed from
     * the other as value + constant mod 128.
     */
    private static int stepB;
    /**
     * sequence and state are read and rewritten as value + constant mod 128 by most methods, so
     * every parity test below depends on all calls made since class initialization.
     */
    private static int sequence;
    private static int state;
    /**
     * Filled by loadKeyStore on first use and returned by every later call on this instance;
     * nothing resets it.
     */
    private KeyStore keyStore;
    /**
     * X.509 SubjectPublicKeyInfo header of a 2048-bit RSA key, written before a bare PKCS#1 key
     * of 270 bytes.
     */
    private static final byte[] RSA_PUBLIC_KEY_HEADER = {0x30, (byte) 0x82, 0x01, 0x22, 0x30, 0x0d, 0x06,
            0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00, 0x03,
            (byte) 0x82, 0x01, 0x0f, 0x00};

    static {
        byteTableMask = 0;
        initDecodeTable();
        // The counters get fixed start values before initCharTable and initByteTable run, because
        // initByteTable derives its branch and the next state from state. With state 1 it computes
        // tick 12.
        stepA = 0;
        stepB = 1;
        sequence = 0;
        state = 1;
        initCharTable();
        initByteTable();
        Color.blue(0);
        SystemClock.elapsedRealtimeNanos();
        ViewConfiguration.getKeyRepeatDelay();
        ViewConfiguration.getScrollDefaultDelay();
        ViewConfiguration.getFadingEdgeLength();
        Color.alpha(0);
        MotionEvent.axisFromString("");
        TypedValue.complexToFloat(0);
        ExpandableListView.getPackedPositionChild(0L);
        // tick starts from the sequence that initByteTable left. With state 1 at that point
        // initByteTable sets sequence to 12, so tick is 77, state becomes 77, and the odd value
        // does not enter the block below.
        int tick = sequence + 65;
        state = tick % 128;
        if ((tick % 2 == 0 ? 14 : 77) == 14) {
            try {
                throw null;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * Returns the single instance and creates it on the first call; the method is synchronized, so
     * two threads cannot both see null and each build one. The instance is returned when state +
     * 113 is even, for example state 77 gives 190, which also sets sequence to 62.
     */
    static synchronized SecureKeyStore getInstance() {
        int tick = state + 113;
        sequence = tick % 128;
        if ((tick % 2 != 0 ? 1 : 0) == 0) {
            if (instance == null) {
                instance = new SecureKeyStore();
                int tick2 = sequence + 115;
                state = tick2 % 128;
                int parity = tick2 % 2;
            }
            return instance;
        }
        try {
            ((SecureKeyStore) null).superHashCode();
            throw null;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Private, so instances come only from getInstance; keyStore stays null until loadKeyStore
     * first runs.
     */
    private SecureKeyStore() {
    }

    /**
     * Returns the cached KeyStore and builds it on first use in two reflective steps: a static
     * one-String method on a decoded class, given a decoded type string, makes the store, and then
     * an instance method with one argument of a decoded type is called on it with null. Any
     * Throwable that leaves the body goes through rethrow, so checked exceptions pass out
     * unchanged even though the signature only declares Exception.
     */
    private KeyStore loadKeyStore() throws Exception {
        try {
            if ((keyStore == null ? 1 : 0) == 1) {
                int tick = state + 1;
                sequence = tick % 128;
                Object decoded;
                // Which length and key go to decodeChars depends on the parity of state + 1. Each
                // argument is a constant adjusted by a framework call on fixed inputs, the same
                // scheme every decodeChars call in this class uses.
                if ((tick % 2 != 0 ? 91 : 10) != 10) {
                    int length = KeyEvent.keyCodeFromString("") + 74;
                    int offset = Gravity.getAbsoluteGravity(0, 0);
                    char key = (char) (48453 - android.os.Process.myTid() * 97);
                    Object[] out = new Object[1];
                    decodeChars(length, offset, key, out);
                    decoded = out[0];
                } else {
                    int length = KeyEvent.keyCodeFromString("") + 15;
                    int offset = Gravity.getAbsoluteGravity(0, 0);
                    char key = (char) ((android.os.Process.myTid() >> 22) + 48453);
                    Object[] out = new Object[1];
                    decodeChars(length, offset, key, out);
                    decoded = out[0];
                }
                String type = ((String) decoded).intern();
                int tick2 = sequence + 41;
                state = tick2 % 128;
                int parity = tick2 % 2;
                byte[] table;
                KeyStore store;
                // The reflective pattern used throughout: decodeBytes gives a class name for
                // Class.forName, a second decodeBytes gives a method name, getMethod looks it up
                // and invoke calls it. Method.invoke wraps an exception thrown by the target, so
                // the catch rethrows getCause() when there is one, and callers see the underlying
                // failure rather than the reflection wrapper.
                try {
                    Object[] args = {type};
                    table = SecureKeyStore.byteTable;
                    byte classA = (byte) table[87];
                    byte classB = (byte) table[133];
                    Object[] classOut = new Object[1];
                    decodeBytes(classA, classB, (short) 203, classOut);
                    Class<?> clazz = Class.forName((String) classOut[0]);
                    byte methodA = (byte) (table[34] - 1);
                    byte methodB = (byte) table[21];
                    Object[] methodOut = new Object[1];
                    decodeBytes(methodA, methodB, (short) 420, methodOut);
                    // The target is null because the method looked up is static; its one String
                    // argument is the decoded type string.
                    store = (KeyStore) clazz.getMethod((String) methodOut[0], String.class).invoke(null, args);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                // The store is cached before the second call below. If that call throws, the field
                // already holds the store and later calls return it without repeating the call.
                keyStore = store;
                try {
                    // A one-element array holding null makes invoke pass one null argument.
                    // Passing a bare null as the varargs array would instead mean no arguments,
                    // and the lookup by parameter type would not match.
                    Object[] args = {null};
                    byte classA = (byte) table[87];
                    byte classB = (byte) table[133];
                    Object[] classOut = new Object[1];
                    decodeBytes(classA, classB, (short) 203, classOut);
                    Class<?> clazz = Class.forName((String) classOut[0]);
                    byte methodA = (byte) table[48];
                    byte methodB = (byte) table[154];
                    short methodC = (short) table[273];
                    Object[] methodOut = new Object[1];
                    decodeBytes(methodA, methodB, methodC, methodOut);
                    String methodName = (String) methodOut[0];
                    Class[] types = new Class[1];
                    byte typeA = (byte) table[61];
                    byte typeB = (byte) table[133];
                    // typeC depends on byteTableMask, so the decoded parameter type name starts at
                    // 49 or 50, depending on whether initByteTable chose 54 or 55.
                    short typeC = (short) (byteTableMask - 5);
                    Object[] typeOut = new Object[1];
                    decodeBytes(typeA, typeB, typeC, typeOut);
                    types[0] = Class.forName((String) typeOut[0]);
                    clazz.getMethod(methodName, types).invoke(store, args);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
            }
            return keyStore;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Creates a key entry for alias unless one exists. The check calls a two-argument store method
     * with the alias and a null second argument, and a non-null result ends the method, so
     * repeated calls for one alias keep the first key. Otherwise the method gets a generator from
     * a static two-String method, builds a KeyGenParameterSpec, passes it to a one-argument
     * generator method and calls a no-argument generator method whose return value is not kept;
     * callers read the result back from the store by alias.
     */
    private void generateKeyPair(String alias) throws Exception {
        try {
            KeyStore store = loadKeyStore();
            byte[] table;
            Object existing;
            try {
                // The second parameter's type is decoded separately below; null is accepted for
                // any reference parameter type.
                Object[] args = new Object[2];
                args[1] = null;
                args[0] = alias;
                table = SecureKeyStore.byteTable;
                byte classA = (byte) table[87];
                byte classB = (byte) table[133];
                Object[] classOut = new Object[1];
                decodeBytes(classA, classB, (short) 203, classOut);
                Class<?> clazz = Class.forName((String) classOut[0]);
                byte methodA = (byte) table[205];
                byte methodB = (byte) table[21];
                Object[] methodOut = new Object[1];
                decodeBytes(methodA, methodB, (short) 107, methodOut);
                String methodName = (String) methodOut[0];
                Class[] types = new Class[2];
                types[0] = String.class;
                byte typeA = (byte) table[20];
                byte typeB = (byte) table[133];
                Object[] typeOut = new Object[1];
                decodeBytes(typeA, typeB, (short) 246, typeOut);
                types[1] = Class.forName((String) typeOut[0]);
                existing = clazz.getMethod(methodName, types).invoke(store, args);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            // An existing entry of any kind counts, so this method never replaces or checks a key
            // already stored under alias.
            if (existing != null) {
                return;
            }
            // The two factory arguments are decoded only when a key has to be generated, so the
            // common path with an existing entry does no decodeChars work.
            int firstLength = 2 - MotionEvent.axisFromString("");
            int firstOffset = 15 - (ViewConfiguration.getKeyRepeatTimeout() >> 16);
            char firstKey = (char) (40119 - (ViewConfiguration.getFadingEdgeLength() >> 16));
            Object[] firstOut = new Object[1];
            decodeChars(firstLength, firstOffset, firstKey, firstOut);
            String firstArg = ((String) firstOut[0]).intern();
            int secondLength = 15 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24);
            long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
            // secondOffset is 1 minus the sign of the zoom controls timeout: 0 for a positive
            // timeout, 1 for zero and 2 for a negative one.
            int secondOffset = 1 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1);
            float complexToFloat = TypedValue.complexToFloat(0);
            char secondKey = (char) (48453 - (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1));
            Object[] secondOut = new Object[1];
            decodeChars(secondLength, secondOffset, secondKey, secondOut);
            String secondArg = ((String) secondOut[0]).intern();
            Object generator;
            try {
                Object[] args = new Object[2];
                args[1] = secondArg;
                args[0] = firstArg;
                byte classA = (byte) table[39];
                byte classB = (byte) table[133];
                Object[] classOut = new Object[1];
                decodeBytes(classA, classB, (short) 131, classOut);
                Class<?> clazz = Class.forName((String) classOut[0]);
                byte methodA = (byte) (table[34] - 1);
                byte methodB = (byte) table[21];
                Object[] methodOut = new Object[1];
                decodeBytes(methodA, methodB, (short) 420, methodOut);
                generator = clazz.getMethod((String) methodOut[0], String.class, String.class).invoke(null, args);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            // Purpose 3 is KeyProperties.PURPOSE_ENCRYPT (1) OR PURPOSE_DECRYPT (2), and the key
            // size is fixed at 2048 bits.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias, 3).setKeySize(2048);
            // Two digest names are allowed on the key; each one comes from its own decodeChars
            // call with its own length, offset and key.
            String[] digests = new String[2];
            float minVolume = AudioTrack.getMinVolume();
            int digestLength = 7 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1);
            int digestOffset = 18 - Gravity.getAbsoluteGravity(0, 0);
            char digestKey = (char) ((ViewConfiguration.getScrollBarFadeDuration() >> 16) + 56881);
            Object[] digestOut = new Object[1];
            decodeChars(digestLength, digestOffset, digestKey, digestOut);
            digests[0] = ((String) digestOut[0]).intern();
            int otherDigestLength = (ViewConfiguration.getScrollBarSize() >> 8) + 7;
            int otherDigestOffset = Drawable.resolveOpacity(0, 0) + 25;
            char otherDigestKey = (char) Gravity.getAbsoluteGravity(0, 0);
            Object[] otherDigestOut = new Object[1];
            decodeChars(otherDigestLength, otherDigestOffset, otherDigestKey, otherDigestOut);
            digests[1] = ((String) otherDigestOut[0]).intern();
            KeyGenParameterSpec.Builder digestBuilder = builder.setDigests(digests);
            // One encryption padding is allowed; the key can then only be used with that padding
            // in ciphers that apply the store's restrictions.
            String[] paddings = new String[1];
            int paddingLength = 11 - (ViewConfiguration.getTouchSlop() >> 8);
            int paddingOffset = ExpandableListView.getPackedPositionGroup(0L) + 32;
            char paddingKey = (char) (android.os.Process.myPid() >> 22);
            Object[] paddingOut = new Object[1];
            decodeChars(paddingLength, paddingOffset, paddingKey, paddingOut);
            paddings[0] = ((String) paddingOut[0]).intern();
            // setUserAuthenticationRequired(false) means use of the key is not gated on the user
            // authenticating first.
            KeyGenParameterSpec spec = digestBuilder.setEncryptionPaddings(paddings).setUserAuthenticationRequired(false).build();
            try {
                Object[] args = {spec};
                byte classA = (byte) table[39];
                byte classB = (byte) table[133];
                Object[] classOut = new Object[1];
                decodeBytes(classA, classB, (short) 131, classOut);
                Class<?> clazz = Class.forName((String) classOut[0]);
                byte methodA = (byte) table[34];
                byte methodB = (byte) table[46];
                Object[] methodOut = new Object[1];
                // The start index is methodB | 0x1a0. A non-negative table byte gives at least
                // 416, while a negative byte sign-extends and gives a negative start.
                decodeBytes(methodA, methodB, (short) (methodB | 0x1a0), methodOut);
                clazz.getMethod((String) methodOut[0], AlgorithmParameterSpec.class).invoke(generator, args);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            int tick = state + 113;
            sequence = tick % 128;
            int parity = tick % 2;
            try {
                byte classA = (byte) table[39];
                byte classB = (byte) table[133];
                Object[] classOut = new Object[1];
                decodeBytes(classA, classB, (short) 131, classOut);
                Class<?> clazz = Class.forName((String) classOut[0]);
                byte methodA = (byte) -table[283];
                byte methodB = (byte) table[21];
                Object[] methodOut = new Object[1];
                decodeBytes(methodA, methodB, (short) (methodB | 0x10f), methodOut);
                // getMethod and invoke both treat a null parameter-type or argument array as
                // empty, so this selects and calls the no-argument overload.
                clazz.getMethod((String) methodOut[0], null).invoke(generator, null);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            int tick2 = sequence + 13;
            state = tick2 % 128;
            int parity2 = tick2 % 2;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Makes sure an entry exists through generateKeyPair, then reads it with the same two-argument
     * store lookup that generateKeyPair uses for its existence check, with alias and null, and
     * casts the result to KeyStore.Entry. The entry is returned only on the path where sequence +
     * 3 is odd.
     */
    private KeyStore.Entry getEntry(String alias) throws Exception {
        try {
            int tick = sequence + 3;
            state = tick % 128;
            // 75 marks an odd sum; with sequence 0 the sum is 3, so this path runs.
            if ((tick % 2 == 0 ? 43 : 75) == 75) {
                generateKeyPair(alias);
                KeyStore store = loadKeyStore();
                int tick2 = sequence + 59;
                state = tick2 % 128;
                int parity = tick2 % 2;
                try {
                    Object[] args = new Object[2];
                    args[1] = null;
                    args[0] = alias;
                    byte[] table = SecureKeyStore.byteTable;
                    byte classA = (byte) table[87];
                    byte classB = (byte) table[133];
                    Object[] classOut = new Object[1];
                    decodeBytes(classA, classB, (short) 203, classOut);
                    Class<?> clazz = Class.forName((String) classOut[0]);
                    byte methodA = (byte) table[205];
                    byte methodB = (byte) table[21];
                    Object[] methodOut = new Object[1];
                    decodeBytes(methodA, methodB, (short) 107, methodOut);
                    String methodName = (String) methodOut[0];
                    Class[] types = new Class[2];
                    types[0] = String.class;
                    byte typeA = (byte) table[20];
                    byte typeB = (byte) table[133];
                    Object[] typeOut = new Object[1];
                    decodeBytes(typeA, typeB, (short) 246, typeOut);
                    types[1] = Class.forName((String) typeOut[0]);
                    return (KeyStore.Entry) clazz.getMethod(methodName, types).invoke(store, args);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
            }
            generateKeyPair(alias);
            loadKeyStore();
            try {
                ((SecureKeyStore) null).superHashCode();
                throw null;
            } catch (Throwable e) {
                throw e;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Returns the public key from alias's certificate only if a no-argument method on that key
     * reports a string equal to a decoded expected value; otherwise it returns null.
     * generateKeyPair runs first, so the entry exists before the lookup. The certificate comes
     * from a one-String store method, and a null certificate or a null public key also gives null.
     */
    private PublicKey loadPublicKey(String alias) throws Exception {
        try {
            int tick = sequence + 101;
            state = tick % 128;
            int parity = tick % 2;
            generateKeyPair(alias);
            KeyStore store = loadKeyStore();
            int tick2 = sequence + 55;
            state = tick2 % 128;
            int parity2 = tick2 % 2;
            // matchFlag stays 1, so the final test depends only on whether the decoded expected
            // string equals reported.
            int matchFlag = 1;
            byte[] table;
            Certificate certificate;
            int missing;
            try {
                Object[] args = {alias};
                table = SecureKeyStore.byteTable;
                byte classA = (byte) table[87];
                byte classB = (byte) table[133];
                Object[] classOut = new Object[1];
                decodeBytes(classA, classB, (short) 203, classOut);
                Class<?> clazz = Class.forName((String) classOut[0]);
                byte methodA = (byte) (table[35] - 1);
                byte methodB = (byte) table[21];
                Object[] methodOut = new Object[1];
                decodeBytes(methodA, methodB, (short) (methodB | 0x4a), methodOut);
                certificate = (Certificate) clazz.getMethod((String) methodOut[0], String.class).invoke(store, args);
                missing = certificate == null ? 1 : 0;
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            // A missing certificate ends here with null and no log; no further reflective calls
            // are made.
            if (missing != 0) {
                return null;
            }
            // The public key is taken straight from the certificate object, without reflection.
            PublicKey publicKey = certificate.getPublicKey();
            if ((publicKey == null ? 1 : 0) != 0) {
                int tick3 = state + 61;
                sequence = tick3 % 128;
                int parity3 = tick3 % 2;
                return null;
            }
            Object reported;
            try {
                // classA comes from byteTableMask, not from the table: 54 & 0x5b is 18 and 55 &
                // 0x5b is 19, so decodeBytes builds 24 or 23 bytes.
                byte classA = (byte) (byteTableMask & 0x5b);
                byte classB = (byte) table[133];
                Object[] classOut = new Object[1];
                decodeBytes(classA, classB, (short) 224, classOut);
                Class<?> clazz = Class.forName((String) classOut[0]);
                byte methodA = (byte) table[323];
                byte methodB = (byte) table[21];
                Object[] methodOut = new Object[1];
                decodeBytes(methodA, methodB, (short) (methodB | 0xa1), methodOut);
                reported = clazz.getMethod((String) methodOut[0], null).invoke(publicKey, null);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            int expectedLength = Color.blue(0) + 3;
            int expectedOffset = View.MeasureSpec.getMode(0) + 15;
            char expectedKey = (char) (40119 - View.combineMeasuredStates(0, 0));
            Object[] expectedOut = new Object[1];
            decodeChars(expectedLength, expectedOffset, expectedKey, expectedOut);
            // equals is called on the decoded string, so a null reported value counts as a
            // mismatch and gives null instead of an exception.
            if ((!((String) expectedOut[0]).intern().equals(reported) ? 0 : matchFlag) != 0) {
                return publicKey;
            }
            int tick4 = sequence + 33;
            state = tick4 % 128;
            int parity4 = tick4 % 2;
            return null;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Returns the byte array from a no-argument method on the key that loadPublicKey gives, or
     * null. A null key from the lookup leads to a null return. An Exception from the lookup or the
     * reflective call is kept in failure and logged with a message built from a prefix, the alias
     * and a suffix, and null is returned; otherwise the bytes are returned.
     */
    private byte[] getEncodedPublicKey(String alias) {
        try {
            Exception failure;
            // The labeled blocks stand in for nested ifs: break missing skips past the success
            // return, and break failed jumps straight to the logging code after the outer block.
            failed: {
                missing: {
                    byte[] encoded;
                    try {
                        PublicKey key = loadPublicKey(alias);
                        // 50 marks a null key, which leaves the inner block without calling the
                        // encoding method.
                        if ((key == null ? 50 : 46) == 50) {
                            break missing;
                        }
                        try {
                            byte classA = (byte) (byteTableMask & 0x5b);
                            byte[] table = SecureKeyStore.byteTable;
                            byte classB = (byte) table[133];
                            Object[] classOut = new Object[1];
                            decodeBytes(classA, classB, (short) 224, classOut);
                            Class<?> clazz = Class.forName((String) classOut[0]);
                            byte methodA = (byte) table[34];
                            byte methodB = (byte) table[21];
                            Object[] methodOut = new Object[1];
                            decodeBytes(methodA, methodB, (short) 168, methodOut);
                            encoded = (byte[]) clazz.getMethod((String) methodOut[0], null).invoke(key, null);
                        } catch (Throwable e1) {
                            Throwable cause = e1.getCause();
                            if (cause != null) {
                                throw cause;
                            }
                            throw e1;
                        }
                    } catch (Exception e1) {
                        failure = e1;
                        break failed;
                    }
                    int tick = SecureKeyStore.sequence + 47;
                    state = tick % 128;
                    if ((tick % 2 == 0 ? 48 : 7) != 48) {
                        return encoded;
                    }
                    try {
                        throw null;
                    } catch (Throwable e1) {
                        throw e1;
                    }
                }
                int current = SecureKeyStore.sequence;
                int tick = current + 83;
                state = tick % 128;
                if (tick % 2 == 0) {
                    try {
                        try {
                            int trap = 7 / 0;
                        } catch (Exception e1) {
                            failure = e1;
                            break failed;
                        }
                    } catch (Throwable e1) {
                        throw e1;
                    }
                }
                current += 65;
                state = current % 128;
                int parity = current % 2;
                return null;
            }
            // The tag and message are decoded only after a failure, so a successful call does no
            // decodeChars work for logging.
            int tagLength = 37 - TextUtils.getTrimmedLength("");
            int tagOffset = View.resolveSizeAndState(0, 0, 0) + 43;
            char tagKey = (char) (TextUtils.indexOf("", '0') + 1);
            Object[] tagOut = new Object[1];
            decodeChars(tagLength, tagOffset, tagKey, tagOut);
            String tag = ((String) tagOut[0]).intern();
            StringBuilder builder = new StringBuilder();
            int prefixLength = Color.red(0) + 23;
            float length = PointF.length(0.0F, 0.0F);
            int prefixOffset = (length > 0.0F ? 1 : length == 0.0F ? 0 : -1) + 80;
            float complexToFloat = TypedValue.complexToFloat(0);
            char prefixKey = (char) (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1);
            Object[] prefixOut = new Object[1];
            decodeChars(prefixLength, prefixOffset, prefixKey, prefixOut);
            StringBuilder withAlias = builder.append(((String) prefixOut[0]).intern()).append(alias);
            int suffixLength = (ViewConfiguration.getTouchSlop() >> 8) + 15;
            int suffixOffset = 103 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24);
            char suffixKey = (char) (-1 - TextUtils.indexOf("", '0', 0));
            Object[] suffixOut = new Object[1];
            decodeChars(suffixLength, suffixOffset, suffixKey, suffixOut);
            // The exception is Log.e's third argument, so its stack trace is logged together with
            // the alias.
            Log.e(tag, withAlias.append(((String) suffixOut[0]).intern()).toString(), failure);
            return null;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Loads the store and calls a one-String instance method on it with alias. Any Exception from
     * loading or from that call is logged and not rethrown, so the caller gets no signal either
     * way.
     */
    private void deleteEntry(String alias) {
        try {
            int tick = state + 81;
            sequence = tick % 128;
            int parity = tick % 2;
            Exception failure;
            failed: {
                KeyStore store;
                loaded: {
                    try {
                        // Both arms load the store; which arm runs depends on the parity of state
                        // + 81.
                        if ((parity != 0 ? 1 : 0) != 1) {
                            store = loadKeyStore();
                            break loaded;
                        }
                        store = loadKeyStore();
                    } catch (Exception e1) {
                        failure = e1;
                        break failed;
                    }
                    try {
                        try {
                            int trap = 38 / 0;
                        } catch (Exception e1) {
                            failure = e1;
                            break failed;
                        }
                    } catch (Throwable e1) {
                        throw e1;
                    }
                }
                try {
                    try {
                        Object[] args = {alias};
                        byte[] table = SecureKeyStore.byteTable;
                        byte classA = (byte) table[87];
                        byte classB = (byte) table[133];
                        Object[] classOut = new Object[1];
                        decodeBytes(classA, classB, (short) 203, classOut);
                        Class<?> clazz = Class.forName((String) classOut[0]);
                        byte methodA = (byte) (table[34] - 1);
                        Object[] methodOut = new Object[1];
                        // The second decodeBytes argument is derived from the first with & 0x73
                        // instead of being read from the table.
                        decodeBytes(methodA, (byte) (methodA & 0x73), (short) 373, methodOut);
                        clazz.getMethod((String) methodOut[0], String.class).invoke(store, args);
                    } catch (Throwable e1) {
                        Throwable cause = e1.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e1;
                    }
                } catch (Exception e1) {
                    failure = e1;
                    break failed;
                }
                int tick2 = sequence + 63;
                state = tick2 % 128;
                int parity2 = tick2 % 2;
                return;
            }
            long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
            int tagLength = 37 - (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1);
            int tagOffset = 91 - AndroidCharacter.getMirror('0');
            char tagKey = (char) TextUtils.getTrimmedLength("");
            Object[] tagOut = new Object[1];
            decodeChars(tagLength, tagOffset, tagKey, tagOut);
            String tag = ((String) tagOut[0]).intern();
            float maxVolume = AudioTrack.getMaxVolume();
            int messageLength = 30 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1);
            int messageOffset = 118 - TextUtils.getOffsetAfter("", 0);
            long elapsedRealtime = SystemClock.elapsedRealtime();
            char messageKey = (char) ((elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1) + 39376);
            Object[] messageOut = new Object[1];
            decodeChars(messageLength, messageOffset, messageKey, messageOut);
            Log.e(tag, ((String) messageOut[0]).intern(), failure);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Returns the object that a no-argument method on the entry from getEntry produces, but only
     * when a second no-argument method on that object reports a string equal to a decoded expected
     * value. A null entry or a mismatch gives null. getEntry calls generateKeyPair, so the entry
     * is created on first use.
     */
    private Object getKeyValue(String alias) throws Exception {
        try {
            KeyStore.Entry entry = getEntry(alias);
            if ((entry == null ? 1 : 0) != 0) {
                return null;
            }
            int tick = state + 93;
            sequence = tick % 128;
            int parity = tick % 2;
            byte[] table;
            Object key;
            try {
                table = SecureKeyStore.byteTable;
                byte classA = (byte) table[180];
                byte classB = (byte) table[133];
                Object[] classOut = new Object[1];
                // The start index classB | 0x172 depends on the byte at table[133], the same byte
                // that is passed as classB.
                decodeBytes(classA, classB, (short) (classB | 0x172), classOut);
                Class<?> clazz = Class.forName((String) classOut[0]);
                byte methodA = (byte) table[35];
                byte methodB = (byte) table[21];
                Object[] methodOut = new Object[1];
                decodeBytes(methodA, methodB, (short) 460, methodOut);
                key = clazz.getMethod((String) methodOut[0], null).invoke(entry, null);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            int tick2 = state + 17;
            sequence = tick2 % 128;
            int parity2 = tick2 % 2;
            Object reported;
            try {
                byte classA = (byte) table[10];
                byte classB = (byte) table[133];
                Object[] classOut = new Object[1];
                decodeBytes(classA, classB, (short) 350, classOut);
                Class<?> clazz = Class.forName((String) classOut[0]);
                byte methodA = (byte) table[323];
                byte methodB = (byte) table[21];
                Object[] methodOut = new Object[1];
                decodeBytes(methodA, methodB, (short) (methodB | 0xa1), methodOut);
                reported = clazz.getMethod((String) methodOut[0], null).invoke(key, null);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
            int expectedLength = 4 - (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1);
            int expectedOffset = 15 - View.MeasureSpec.getSize(0);
            char expectedKey = (char) (40118 - TextUtils.lastIndexOf("", '0', 0));
            Object[] expectedOut = new Object[1];
            decodeChars(expectedLength, expectedOffset, expectedKey, expectedOut);
            // 45 marks a mismatch and gives null; a match returns the object read from the entry.
            if ((!((String) expectedOut[0]).intern().equals(reported) ? 45 : 9) != 45) {
                return key;
            }
            return null;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Looks up alias with a two-argument store method that takes the alias and a one-char password
     * '0'. A non-null result must report a string equal to a decoded expected value; otherwise an
     * error naming the alias and the reported value is logged and null is returned. When the
     * lookup gives null, a generator is made from two decoded strings, given a spec with purposes
     * 3, one block mode and one padding, and run; the key is then read back from the store with
     * the same password.
     */
    private SecretKey getSecretKey(String alias) throws Exception {
        try {
            // char[].class is kept for the getMethod lookups below, whose second parameter is the
            // password array.
            Class passwordType = char[].class;
            int tick = sequence + 3;
            state = tick % 128;
            int parity = tick % 2;
            KeyStore store = loadKeyStore();
            char[] password = {'0'};
            int tick2 = state + 67;
            sequence = tick2 % 128;
            int parity2 = tick2 % 2;
            byte[] table;
            Object found;
            try {
                Object[] args = new Object[2];
                args[1] = password;
                args[0] = alias;
                table = SecureKeyStore.byteTable;
                byte classA = (byte) table[87];
                byte classB = (byte) table[133];
                Object[] classOut = new Object[1];
                decodeBytes(classA, classB, (short) 203, classOut);
                Class<?> clazz = Class.forName((String) classOut[0]);
                byte methodA = (byte) table[72];
                byte methodB = (byte) table[21];
                Object[] methodOut = new Object[1];
                decodeBytes(methodA, methodB, (short) 160, methodOut);
                found = clazz.getMethod((String) methodOut[0], String.class, passwordType).invoke(store, args);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            // The cast throws ClassCastException if the store returns a key that is not a
            // SecretKey; that exception leaves through the outer catch and rethrow rather than
            // giving null.
            SecretKey key = (SecretKey) found;
            if ((key != null ? 0 : 1) != 1) {
                int tick3 = sequence + 79;
                state = tick3 % 128;
                int parity3 = tick3 % 2;
                String reported;
                try {
                    byte classA = (byte) table[87];
                    byte classB = (byte) table[133];
                    short classC = (short) (byteTableMask | 0x180);
                    Object[] classOut = new Object[1];
                    decodeBytes(classA, classB, classC, classOut);
                    Class<?> clazz = Class.forName((String) classOut[0]);
                    byte methodA = (byte) table[323];
                    byte methodB = (byte) table[21];
                    Object[] methodOut = new Object[1];
                    decodeBytes(methodA, methodB, (short) (methodB | 0xa1), methodOut);
                    reported = (String) clazz.getMethod((String) methodOut[0], null).invoke(key, null);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                int expectedLength = View.MeasureSpec.getSize(0) + 3;
                int expectedOffset = 147 - TextUtils.getCapsMode("", 0, 0);
                char expectedKey = (char) View.MeasureSpec.makeMeasureSpec(0, 0);
                Object[] expectedOut = new Object[1];
                decodeChars(expectedLength, expectedOffset, expectedKey, expectedOut);
                // A mismatch is logged with Log.e, with no exception attached but with the alias
                // and the reported value in the message, and null is returned instead of the key.
                if (!((String) expectedOut[0]).intern().equals(reported)) {
                    float scrollFriction = ViewConfiguration.getScrollFriction();
                    int tagLength = 38 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1);
                    int tagOffset = 42 - android.os.Process.getGidForName("");
                    char tagKey = (char) (-1 - ImageFormat.getBitsPerPixel(0));
                    Object[] tagOut = new Object[1];
                    decodeChars(tagLength, tagOffset, tagKey, tagOut);
                    String tag = ((String) tagOut[0]).intern();
                    StringBuilder builder = new StringBuilder();
                    int prefixLength = View.resolveSize(0, 0) + 33;
                    long uptimeMillis = SystemClock.uptimeMillis();
                    int prefixOffset = (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1) + 149;
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    char prefixKey = (char) ((elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1) + 26809);
                    Object[] prefixOut = new Object[1];
                    decodeChars(prefixLength, prefixOffset, prefixKey, prefixOut);
                    StringBuilder withAlias = builder.append(((String) prefixOut[0]).intern()).append(alias);
                    // The addition binds before the shift, so the thread priority is raised by 20
                    // and then divided by 64. Nice values run from -20 to 19, giving 0 and a
                    // length of 6.
                    int middleLength = (android.os.Process.getThreadPriority(0) + 20 >> 6) + 6;
                    int middleOffset = (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 183;
                    char middleKey = (char) (55046 - TextUtils.getOffsetBefore("", 0));
                    Object[] middleOut = new Object[1];
                    decodeChars(middleLength, middleOffset, middleKey, middleOut);
                    StringBuilder withReported = withAlias.append(((String) middleOut[0]).intern()).append(reported);
                    int suffixLength = View.getDefaultSize(0, 0) + 18;
                    int suffixOffset = 189 - KeyEvent.keyCodeFromString("");
                    char suffixKey = (char) Color.red(0);
                    Object[] suffixOut = new Object[1];
                    decodeChars(suffixLength, suffixOffset, suffixKey, suffixOut);
                    // The message is prefix, alias, middle, reported value and suffix, in that
                    // order.
                    Log.e(tag, withReported.append(((String) suffixOut[0]).intern()).toString());
                    return null;
                }
                return key;
            }
            float length = PointF.length(0.0F, 0.0F);
            int firstLength = 3 - (length > 0.0F ? 1 : length == 0.0F ? 0 : -1);
            long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
            int firstOffset = 148 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1);
            char firstKey = (char) (ViewConfiguration.getEdgeSlop() >> 16);
            Object[] firstOut = new Object[1];
            decodeChars(firstLength, firstOffset, firstKey, firstOut);
            String firstArg = ((String) firstOut[0]).intern();
            int secondLength = (ViewConfiguration.getKeyRepeatTimeout() >> 16) + 15;
            int secondOffset = TextUtils.getOffsetAfter("", 0);
            char secondKey = (char) (View.MeasureSpec.getSize(0) + 48453);
            Object[] secondOut = new Object[1];
            decodeChars(secondLength, secondOffset, secondKey, secondOut);
            String secondArg = ((String) secondOut[0]).intern();
            Object generator;
            try {
                Object[] args = new Object[2];
                args[1] = secondArg;
                args[0] = firstArg;
                byte classA = table[3];
                byte classB = (byte) table[133];
                Object[] classOut = new Object[1];
                decodeBytes((byte) classA, classB, (short) classA, classOut);
                Class<?> clazz = Class.forName((String) classOut[0]);
                byte methodA = (byte) (table[34] - 1);
                byte methodB = (byte) table[21];
                Object[] methodOut = new Object[1];
                decodeBytes(methodA, methodB, (short) 420, methodOut);
                generator = clazz.getMethod((String) methodOut[0], String.class, String.class).invoke(null, args);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            // Purposes 3 again allow encryption and decryption; unlike generateKeyPair, no key
            // size is set here.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias, 3);
            String[] blockModes = new String[1];
            int modeLength = 3 - View.MeasureSpec.getMode(0);
            long uptimeMillis = SystemClock.uptimeMillis();
            int modeOffset = (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1) + 206;
            char modeKey = (char) (ExpandableListView.getPackedPositionGroup(0L) + 17915);
            Object[] modeOut = new Object[1];
            decodeChars(modeLength, modeOffset, modeKey, modeOut);
            blockModes[0] = ((String) modeOut[0]).intern();
            // The builder is changed in place, so the later calls on the same builder add to this
            // block mode setting.
            builder.setBlockModes(blockModes);
            String[] paddings = new String[1];
            int paddingLength = 12 - Color.red(0);
            int paddingOffset = (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 210;
            long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
            char paddingKey = (char) ((elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) - 1);
            Object[] paddingOut = new Object[1];
            decodeChars(paddingLength, paddingOffset, paddingKey, paddingOut);
            paddings[0] = ((String) paddingOut[0]).intern();
            builder.setEncryptionPaddings(paddings).setUserAuthenticationRequired(false);
            KeyGenParameterSpec spec = builder.build();
            try {
                Object[] args = {spec};
                byte classA = table[3];
                byte classB = (byte) table[133];
                Object[] classOut = new Object[1];
                decodeBytes((byte) classA, classB, (short) classA, classOut);
                Class<?> clazz = Class.forName((String) classOut[0]);
                byte methodA = (byte) table[48];
                byte methodB = (byte) table[46];
                Object[] methodOut = new Object[1];
                decodeBytes(methodA, methodB, (short) 165, methodOut);
                clazz.getMethod((String) methodOut[0], AlgorithmParameterSpec.class).invoke(generator, args);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            try {
                byte classA = table[3];
                byte classB = (byte) table[133];
                Object[] classOut = new Object[1];
                decodeBytes((byte) classA, classB, (short) classA, classOut);
                Class<?> clazz = Class.forName((String) classOut[0]);
                byte methodA = (byte) (table[34] - 1);
                byte methodB = (byte) table[21];
                Object[] methodOut = new Object[1];
                decodeBytes(methodA, methodB, (short) 324, methodOut);
                clazz.getMethod((String) methodOut[0], null).invoke(generator, null);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            // The new key is not taken from the generator's return value; it is read back from the
            // store by alias with a new one-char array.
            KeyStore reloaded = loadKeyStore();
            char[] reloadPassword = {'0'};
            int tick4 = sequence + 79;
            state = tick4 % 128;
            int parity4 = tick4 % 2;
            Object created;
            try {
                Object[] args = new Object[2];
                args[1] = reloadPassword;
                args[0] = alias;
                byte classA = (byte) table[87];
                byte classB = (byte) table[133];
                Object[] classOut = new Object[1];
                decodeBytes(classA, classB, (short) 203, classOut);
                Class<?> clazz = Class.forName((String) classOut[0]);
                byte methodA = (byte) table[72];
                byte methodB = (byte) table[21];
                Object[] methodOut = new Object[1];
                decodeBytes(methodA, methodB, (short) 160, methodOut);
                created = clazz.getMethod((String) methodOut[0], String.class, passwordType).invoke(reloaded, args);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            // A null from the read-back is returned as null; the cast fails only for an entry that
            // is not a SecretKey.
            return (SecretKey) created;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Parses encodedKey as Base64 with flags 0 and returns a PublicKey made by a decoded key
     * factory from an X509EncodedKeySpec. Exactly 270 decoded bytes are taken as a bare key and
     * prefixed with RSA_PUBLIC_KEY_HEADER, giving 24 + 270 = 294 bytes; any other length is used
     * unchanged. Base64.decode throws IllegalArgumentException on malformed input, and that goes
     * out through rethrow.
     */
    private static PublicKey decodePublicKey(String encodedKey) throws NoSuchAlgorithmException,
            InvalidKeySpecException, IOException {
        try {
            Class byteArrayType = byte[].class;
            byte[] keyBytes = Base64.decode(encodedKey, 0);
            // The check is for an exact length: 269 or 271 bytes are passed through without the
            // header.
            if (keyBytes.length == 270) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                int tick = sequence + 53;
                state = tick % 128;
                int parity = tick % 2;
                byte[] table;
                try {
                    // The header is written first and the key bytes second, matching the structure
                    // that X509EncodedKeySpec expects.
                    Object[] args = {RSA_PUBLIC_KEY_HEADER};
                    table = SecureKeyStore.byteTable;
                    byte methodA = (byte) table[98];
                    byte methodB = (byte) table[20];
                    Object[] methodOut = new Object[1];
                    decodeBytes(methodA, methodB, (short) (methodB | 0x72), methodOut);
                    ByteArrayOutputStream.class.getMethod((String) methodOut[0], byteArrayType).invoke(stream, args);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                int tick2 = sequence + 105;
                state = tick2 % 128;
                int parity2 = tick2 % 2;
                try {
                    Object[] args = {keyBytes};
                    byte methodA = (byte) table[98];
                    byte methodB = (byte) table[20];
                    Object[] methodOut = new Object[1];
                    decodeBytes(methodA, methodB, (short) (methodB | 0x72), methodOut);
                    ByteArrayOutputStream.class.getMethod((String) methodOut[0], byteArrayType).invoke(stream, args);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                // keyBytes is replaced by the combined buffer, so the spec below sees header and
                // key as one array.
                keyBytes = stream.toByteArray();
            }
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            int factoryLength = (ViewConfiguration.getTouchSlop() >> 8) + 3;
            int factoryOffset = 15 - TextUtils.getTrimmedLength("");
            char factoryKey = (char) (40119 - Color.green(0));
            Object[] factoryOut = new Object[1];
            decodeChars(factoryLength, factoryOffset, factoryKey, factoryOut);
            String factoryArg = ((String) factoryOut[0]).intern();
            int tick = sequence + 55;
            state = tick % 128;
            int parity = tick % 2;
            byte[] table;
            Object factory;
            try {
                Object[] args = {factoryArg};
                table = SecureKeyStore.byteTable;
                byte classA = (byte) table[10];
                byte classB = (byte) table[133];
                Object[] classOut = new Object[1];
                // Both reflective calls here resolve the same class from table[10], table[133] and
                // classB | 0x120: the first gets a factory for factoryArg, the second calls its
                // one-KeySpec method.
                decodeBytes(classA, classB, (short) (classB | 0x120), classOut);
                Class<?> clazz = Class.forName((String) classOut[0]);
                byte methodA = (byte) (table[34] - 1);
                byte methodB = (byte) table[21];
                Object[] methodOut = new Object[1];
                decodeBytes(methodA, methodB, (short) 420, methodOut);
                factory = clazz.getMethod((String) methodOut[0], String.class).invoke(null, args);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            try {
                Object[] args = {spec};
                byte classA = (byte) table[10];
                byte classB = (byte) table[133];
                Object[] classOut = new Object[1];
                decodeBytes(classA, classB, (short) (classB | 0x120), classOut);
                Class<?> clazz = Class.forName((String) classOut[0]);
                byte methodA = (byte) (table[35] - 1);
                byte methodB = (byte) table[21];
                Object[] methodOut = new Object[1];
                decodeBytes(methodA, methodB, (short) (methodB | 0x66), methodOut);
                // The factory's result is returned as-is; an unusable spec surfaces as the
                // factory's own exception once the cause is unwrapped.
                return (PublicKey) clazz.getMethod((String) methodOut[0], KeySpec.class).invoke(factory, args);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Returns the store's key for alias, read with the one-char password '0'. When the lookup
     * gives null, it logs a debug line with the alias, generates a key from a spec built with only
     * purpose 4, KeyProperties.PURPOSE_SIGN, and no block modes or paddings, and reads that key
     * back from the store. Unlike getSecretKey, it does not check a reported string on an existing
     * key.
     */
    private SecretKey getEncryptionKey(String alias) throws Exception {
        try {
            Class passwordType = char[].class;
            int tick = state + 103;
            sequence = tick % 128;
            int parity = tick % 2;
            KeyStore store = loadKeyStore();
            char[] password = new char[1];
            int zero = 0;
            password[0] = '0';
            int tick2 = state + 109;
            sequence = tick2 % 128;
            int parity2 = tick2 % 2;
            byte[] table;
            Object found;
            try {
                Object[] args = new Object[2];
                args[1] = password;
                args[0] = alias;
                table = SecureKeyStore.byteTable;
                byte classA = (byte) table[87];
                byte classB = (byte) table[133];
                Object[] classOut = new Object[1];
                decodeBytes(classA, classB, (short) 203, classOut);
                Class<?> clazz = Class.forName((String) classOut[0]);
                byte methodA = (byte) table[72];
                byte methodB = (byte) table[21];
                Object[] methodOut = new Object[1];
                decodeBytes(methodA, methodB, (short) 160, methodOut);
                found = clazz.getMethod((String) methodOut[0], String.class, passwordType).invoke(store, args);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            SecretKey key = (SecretKey) found;
            // 66 marks a non-null key, which is returned when sequence + 105 is odd.
            if ((key != null ? 66 : 90) != 90) {
                int tick3 = sequence + 105;
                state = tick3 % 128;
                if ((tick3 % 2 == 0 ? 1 : zero) != 1) {
                    return key;
                }
                try {
                    ((SecureKeyStore) null).superHashCode();
                    throw null;
                } catch (Throwable e) {
                    throw e;
                }
            }
            int tagLength = (android.os.Process.myPid() >> 22) + 37;
            int tagOffset = 43 - (ViewConfiguration.getDoubleTapTimeout() >> 16);
            float scrollFriction = ViewConfiguration.getScrollFriction();
            char tagKey = (char) (1 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1));
            Object[] tagOut = new Object[1];
            decodeChars(tagLength, tagOffset, tagKey, tagOut);
            String tag = ((String) tagOut[0]).intern();
            StringBuilder builder = new StringBuilder();
            int messageLength = 40 - View.combineMeasuredStates(0, 0);
            int messageOffset = 222 - Color.alpha(0);
            char messageKey = (char) (-1 - TextUtils.lastIndexOf("", '0', 0));
            Object[] messageOut = new Object[1];
            decodeChars(messageLength, messageOffset, messageKey, messageOut);
            // The missing-key case is logged at debug level, with the alias appended to the
            // decoded message, before key creation starts.
            Log.d(tag, builder.append(((String) messageOut[0]).intern()).append(alias).toString());
            int firstLength = (ViewConfiguration.getWindowTouchSlop() >> 8) + 10;
            int firstOffset = (android.os.Process.myPid() >> 22) + 262;
            char firstKey = (char) (Drawable.resolveOpacity(0, 0) + 37922);
            Object[] firstOut = new Object[1];
            decodeChars(firstLength, firstOffset, firstKey, firstOut);
            String firstArg = ((String) firstOut[0]).intern();
            int secondLength = (android.os.Process.myPid() >> 22) + 15;
            int secondOffset = TextUtils.indexOf("", "");
            char secondKey = (char) (48453 - ExpandableListView.getPackedPositionGroup(0L));
            Object[] secondOut = new Object[1];
            decodeChars(secondLength, secondOffset, secondKey, secondOut);
            String secondArg = ((String) secondOut[0]).intern();
            Object generator;
            try {
                Object[] args = new Object[2];
                args[1] = secondArg;
                args[0] = firstArg;
                byte classA = table[3];
                byte classB = (byte) table[133];
                Object[] classOut = new Object[1];
                decodeBytes((byte) classA, classB, (short) classA, classOut);
                Class<?> clazz = Class.forName((String) classOut[0]);
                byte methodA = (byte) (table[34] - 1);
                byte methodB = (byte) table[21];
                Object[] methodOut = new Object[1];
                decodeBytes(methodA, methodB, (short) 420, methodOut);
                generator = clazz.getMethod((String) methodOut[0], String.class, String.class).invoke(null, args);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            // Purpose 4 alone is requested, and every other builder setting keeps its default.
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias, 4).build();
            try {
                Object[] args = {spec};
                byte classA = table[3];
                byte classB = (byte) table[133];
                Object[] classOut = new Object[1];
                decodeBytes((byte) classA, classB, (short) classA, classOut);
                Class<?> clazz = Class.forName((String) classOut[0]);
                byte methodA = (byte) table[48];
                byte methodB = (byte) table[46];
                Object[] methodOut = new Object[1];
                decodeBytes(methodA, methodB, (short) 165, methodOut);
                clazz.getMethod((String) methodOut[0], AlgorithmParameterSpec.class).invoke(generator, args);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            int tick4 = state + 9;
            sequence = tick4 % 128;
            int parity4 = tick4 % 2;
            try {
                byte classA = table[3];
                byte classB = (byte) table[133];
                Object[] classOut = new Object[1];
                decodeBytes((byte) classA, classB, (short) classA, classOut);
                Class<?> clazz = Class.forName((String) classOut[0]);
                byte methodA = (byte) (table[34] - 1);
                byte methodB = (byte) table[21];
                Object[] methodOut = new Object[1];
                decodeBytes(methodA, methodB, (short) 324, methodOut);
                clazz.getMethod((String) methodOut[0], null).invoke(generator, null);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            // As in getSecretKey, the key is read back from the store by alias instead of being
            // taken from the generator call.
            KeyStore reloaded = loadKeyStore();
            char[] reloadPassword = {'0'};
            Object created;
            try {
                Object[] args = new Object[2];
                args[1] = reloadPassword;
                args[0] = alias;
                byte classA = (byte) table[87];
                byte classB = (byte) table[133];
                Object[] classOut = new Object[1];
                decodeBytes(classA, classB, (short) 203, classOut);
                Class<?> clazz = Class.forName((String) classOut[0]);
                byte methodA = (byte) table[72];
                byte methodB = (byte) table[21];
                Object[] methodOut = new Object[1];
                decodeBytes(methodA, methodB, (short) 160, methodOut);
                created = clazz.getMethod((String) methodOut[0], String.class, passwordType).invoke(reloaded, args);
            } catch (Throwable e) {
                Throwable cause = e.getCause();
                if (cause != null) {
                    throw cause;
                }
                throw e;
            }
            return (SecretKey) created;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Encrypts data with the key from getSecretKey and returns the cipher's IV followed by the
     * ciphertext in one array, the layout decryptAes reads when the IV is 16 bytes. The cipher
     * comes from a static one-String method on a decoded class given a decoded transformation, and
     * it is initialised with 1 and the key, with no IV passed; the IV is read from the cipher
     * afterwards. Any Exception along the way is logged and gives null.
     */
    private byte[] wrapKey(String alias, byte[] data) {
        try {
            Class byteArrayType = byte[].class;
            Exception failure;
            failed: {
                SecretKey key;
                String transformation;
                try {
                    // The key is looked up or created before any cipher work, so a failure here
                    // stops the method before a cipher is made.
                    key = getSecretKey(alias);
                    int cipherLength = 20 - ExpandableListView.getPackedPositionType(0L);
                    int cipherOffset = TextUtils.indexOf("", "", 0, 0) + 272;
                    char cipherKey = (char) View.MeasureSpec.getSize(0);
                    Object[] cipherOut = new Object[1];
                    decodeChars(cipherLength, cipherOffset, cipherKey, cipherOut);
                    transformation = ((String) cipherOut[0]).intern();
                } catch (Exception e1) {
                    failure = e1;
                    break failed;
                }
                int tick = state + 25;
                sequence = tick % 128;
                int parity = tick % 2;
                byte[] table;
                Object cipher;
                try {
                    // The transformation string is the only argument of the static factory; the
                    // same class is decoded again for each later step.
                    Object[] args = {transformation};
                    table = SecureKeyStore.byteTable;
                    byte classA = (byte) table[36];
                    byte classB = (byte) table[133];
                    short classC = (short) -table[61];
                    Object[] classOut = new Object[1];
                    decodeBytes(classA, classB, classC, classOut);
                    Class<?> clazz = Class.forName((String) classOut[0]);
                    byte methodA = (byte) (table[34] - 1);
                    byte methodB = (byte) table[21];
                    Object[] methodOut = new Object[1];
                    decodeBytes(methodA, methodB, (short) 420, methodOut);
                    cipher = clazz.getMethod((String) methodOut[0], String.class).invoke(null, args);
                } catch (Throwable e1) {
                    // Inner try: an unwrapped cause that is an Exception goes to failure and the
                    // logging path, while an Error or another Throwable leaves through the outer
                    // catch and rethrow.
                    try {
                        Throwable cause = e1.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e1;
                    } catch (Exception e2) {
                        failure = e2;
                        break failed;
                    }
                }
                try {
                    Object[] args = new Object[2];
                    args[1] = key;
                    // The int 1 is boxed to Integer here; invoke unboxes it for the int parameter
                    // set in types[0].
                    args[0] = 1;
                    byte classA = (byte) table[36];
                    byte classB = (byte) table[133];
                    short classC = (short) -table[61];
                    Object[] classOut = new Object[1];
                    decodeBytes(classA, classB, classC, classOut);
                    Class<?> clazz = Class.forName((String) classOut[0]);
                    byte methodA = (byte) table[48];
                    byte methodB = (byte) table[46];
                    Object[] methodOut = new Object[1];
                    decodeBytes(methodA, methodB, (short) 165, methodOut);
                    String methodName = (String) methodOut[0];
                    Class[] types = new Class[2];
                    types[0] = int.class;
                    byte typeA = (byte) (table[7] - 1);
                    byte typeB = (byte) table[133];
                    Object[] typeOut = new Object[1];
                    decodeBytes(typeA, typeB, (short) 334, typeOut);
                    types[1] = Class.forName((String) typeOut[0]);
                    clazz.getMethod(methodName, types).invoke(cipher, args);
                } catch (Throwable e1) {
                    try {
                        Throwable cause = e1.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e1;
                    } catch (Exception e2) {
                        failure = e2;
                        break failed;
                    }
                }
                ByteArrayOutputStream stream;
                try {
                    stream = new ByteArrayOutputStream();
                } catch (Exception e1) {
                    failure = e1;
                    break failed;
                }
                int tick2 = sequence + 67;
                state = tick2 % 128;
                int parity2 = tick2 % 2;
                Object iv;
                try {
                    byte classA = (byte) table[36];
                    byte classB = (byte) table[133];
                    short classC = (short) -table[61];
                    Object[] classOut = new Object[1];
                    decodeBytes(classA, classB, classC, classOut);
                    Class<?> clazz = Class.forName((String) classOut[0]);
                    byte methodA = (byte) table[98];
                    byte methodB = (byte) table[21];
                    Object[] methodOut = new Object[1];
                    decodeBytes(methodA, methodB, (short) 103, methodOut);
                    // The IV is read after the init call above and written to the stream before
                    // the ciphertext, which fixes the IV-first layout of the result.
                    iv = clazz.getMethod((String) methodOut[0], null).invoke(cipher, null);
                } catch (Throwable e1) {
                    try {
                        Throwable cause = e1.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e1;
                    } catch (Exception e2) {
                        failure = e2;
                        break failed;
                    }
                }
                int tick3 = state + 63;
                sequence = tick3 % 128;
                int parity3 = tick3 % 2;
                try {
                    Object[] args = {iv};
                    byte methodA = (byte) table[98];
                    byte methodB = (byte) table[20];
                    Object[] methodOut = new Object[1];
                    decodeBytes(methodA, methodB, (short) (methodB | 0x72), methodOut);
                    ByteArrayOutputStream.class.getMethod((String) methodOut[0], byteArrayType).invoke(stream, args);
                } catch (Throwable e1) {
                    try {
                        Throwable cause = e1.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e1;
                    } catch (Exception e2) {
                        failure = e2;
                        break failed;
                    }
                }
                Object encrypted;
                try {
                    Object[] args = {data};
                    byte classA = (byte) table[36];
                    byte classB = (byte) table[133];
                    short classC = (short) -table[61];
                    Object[] classOut = new Object[1];
                    decodeBytes(classA, classB, classC, classOut);
                    Class<?> clazz = Class.forName((String) classOut[0]);
                    byte methodA = (byte) -table[71];
                    byte methodB = (byte) (byteTableMask & 0x5b);
                    short methodC = (short) table[17];
                    Object[] methodOut = new Object[1];
                    decodeBytes(methodA, methodB, methodC, methodOut);
                    // The same decoded one-byte[] method is used by every cipher method in this
                    // class and processes the whole input in one call.
                    encrypted = clazz.getMethod((String) methodOut[0], byteArrayType).invoke(cipher, args);
                } catch (Throwable e1) {
                    try {
                        Throwable cause = e1.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e1;
                    } catch (Exception e2) {
                        failure = e2;
                        break failed;
                    }
                }
                int tick4 = sequence + 65;
                state = tick4 % 128;
                int parity4 = tick4 % 2;
                try {
                    Object[] args = {encrypted};
                    byte methodA = (byte) table[98];
                    byte methodB = (byte) table[20];
                    Object[] methodOut = new Object[1];
                    decodeBytes(methodA, methodB, (short) (methodB | 0x72), methodOut);
                    // The ciphertext is appended after the IV, so the result length is IV length
                    // plus ciphertext length.
                    ByteArrayOutputStream.class.getMethod((String) methodOut[0], byteArrayType).invoke(stream, args);
                } catch (Throwable e1) {
                    try {
                        Throwable cause = e1.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e1;
                    } catch (Exception e2) {
                        failure = e2;
                        break failed;
                    }
                }
                try {
                    // toByteArray returns a new array holding everything written so far, the IV
                    // followed by the ciphertext.
                    return stream.toByteArray();
                } catch (Exception e1) {
                    failure = e1;
                }
            }
            int tagLength = 37 - ExpandableListView.getPackedPositionGroup(0L);
            long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
            int tagOffset = (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1) + 42;
            char tagKey = (char) (MotionEvent.axisFromString("") + 1);
            Object[] tagOut = new Object[1];
            decodeChars(tagLength, tagOffset, tagKey, tagOut);
            String tag = ((String) tagOut[0]).intern();
            float maxVolume = AudioTrack.getMaxVolume();
            int messageLength = 23 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1);
            int messageOffset = TextUtils.getOffsetBefore("", 0) + 292;
            char messageKey = (char) (45291 - TextUtils.getOffsetAfter("", 0));
            Object[] messageOut = new Object[1];
            decodeChars(messageLength, messageOffset, messageKey, messageOut);
            Log.e(tag, ((String) messageOut[0]).intern(), failure);
            return null;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Reads the layout wrapKey writes: the first 16 bytes of data are the IV and the rest is the
     * payload. A cipher from the decoded transformation is initialised with 2, the key from
     * getSecretKey and an IvParameterSpec, and the processed payload is returned. Any Exception is
     * logged and gives null.
     */
    private byte[] decryptAes(String alias, byte[] data) {
        try {
            int tick = sequence + 71;
            state = tick % 128;
            int parity = tick % 2;
            byte[] decrypted;
            try {
                SecretKey key = getSecretKey(alias);
                // Exactly 16 bytes give an empty payload. Shorter input is padded with zeros for
                // the IV copy, but the payload copy then throws because its start is past the end,
                // and that exception is logged and gives null, as does a null data array.
                byte[] ivBytes = Arrays.copyOfRange(data, 0, 16);
                byte[] payload = Arrays.copyOfRange(data, 16, data.length);
                int cipherLength = 20 - (ViewConfiguration.getKeyRepeatTimeout() >> 16);
                int cipherOffset = 272 - KeyEvent.getDeadChar(0, 0);
                // Color.rgb(0, 0, 0) sets alpha 0xFF in the top byte, which is -16777216 as an
                // int, so adding 16777216 gives key 0.
                char cipherKey = (char) (Color.rgb(0, 0, 0) + 16777216);
                Object[] cipherOut = new Object[1];
                decodeChars(cipherLength, cipherOffset, cipherKey, cipherOut);
                String transformation = ((String) cipherOut[0]).intern();
                byte[] table;
                Object cipher;
                try {
                    Object[] args = {transformation};
                    table = SecureKeyStore.byteTable;
                    byte classA = (byte) table[36];
                    byte classB = (byte) table[133];
                    short classC = (short) -table[61];
                    Object[] classOut = new Object[1];
                    decodeBytes(classA, classB, classC, classOut);
                    Class<?> clazz = Class.forName((String) classOut[0]);
                    byte methodA = (byte) (table[34] - 1);
                    byte methodB = (byte) table[21];
                    Object[] methodOut = new Object[1];
                    decodeBytes(methodA, methodB, (short) 420, methodOut);
                    cipher = clazz.getMethod((String) methodOut[0], String.class).invoke(null, args);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                // The IV bytes are wrapped without a length check, so whatever the first 16 bytes
                // hold is used as the IV.
                IvParameterSpec spec = new IvParameterSpec(ivBytes);
                try {
                    Object[] args = new Object[3];
                    args[2] = spec;
                    args[1] = key;
                    // 2 is the int passed as the first init argument here, against 1 in wrapKey;
                    // the IvParameterSpec is the third argument, and the getMethod lookup types it
                    // as AlgorithmParameterSpec.
                    args[0] = 2;
                    byte classA = (byte) table[36];
                    byte classB = (byte) table[133];
                    short classC = (short) -table[61];
                    Object[] classOut = new Object[1];
                    decodeBytes(classA, classB, classC, classOut);
                    Class<?> clazz = Class.forName((String) classOut[0]);
                    byte methodA = (byte) table[48];
                    byte methodB = (byte) table[46];
                    Object[] methodOut = new Object[1];
                    decodeBytes(methodA, methodB, (short) 165, methodOut);
                    String methodName = (String) methodOut[0];
                    Class[] types = new Class[3];
                    types[0] = int.class;
                    byte typeA = (byte) (table[7] - 1);
                    byte typeB = (byte) table[133];
                    Object[] typeOut = new Object[1];
                    decodeBytes(typeA, typeB, (short) 334, typeOut);
                    types[1] = Class.forName((String) typeOut[0]);
                    types[2] = AlgorithmParameterSpec.class;
                    clazz.getMethod(methodName, types).invoke(cipher, args);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                try {
                    Object[] args = {payload};
                    byte classA = (byte) table[36];
                    byte classB = (byte) table[133];
                    short classC = (short) -table[61];
                    Object[] classOut = new Object[1];
                    decodeBytes(classA, classB, classC, classOut);
                    Class<?> clazz = Class.forName((String) classOut[0]);
                    byte methodA = (byte) -table[71];
                    byte methodB = (byte) (byteTableMask & 0x5b);
                    short methodC = (short) table[17];
                    Object[] methodOut = new Object[1];
                    decodeBytes(methodA, methodB, methodC, methodOut);
                    decrypted = (byte[]) clazz.getMethod((String) methodOut[0], byte[].class).invoke(cipher, args);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
            } catch (Exception e) {
                int tagLength = KeyEvent.normalizeMetaState(0) + 37;
                int tagOffset = 43 - TextUtils.indexOf("", "", 0);
                char tagKey = (char) (ViewConfiguration.getEdgeSlop() >> 16);
                Object[] tagOut = new Object[1];
                decodeChars(tagLength, tagOffset, tagKey, tagOut);
                String tag = ((String) tagOut[0]).intern();
                int messageLength = (ViewConfiguration.getEdgeSlop() >> 16) + 22;
                int messageOffset = 314 - TextUtils.indexOf("", "", 0);
                char messageKey = (char) (ImageFormat.getBitsPerPixel(0) + 1);
                Object[] messageOut = new Object[1];
                decodeChars(messageLength, messageOffset, messageKey, messageOut);
                Log.e(tag, ((String) messageOut[0]).intern(), e);
                return null;
            }
            int tick2 = state + 93;
            sequence = tick2 % 128;
            // The decrypted bytes are returned when state + 93 is even.
            if ((tick2 % 2 != 0 ? 30 : 57) != 30) {
                return decrypted;
            }
            try {
                ((SecureKeyStore) null).superHashCode();
                throw null;
            } catch (Throwable e) {
                throw e;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Processes data with an engine whose class is decoded from table[7], table[133] and 188. The
     * engine comes from a one-String factory, is initialised with only the key from
     * getEncryptionKey, and the result of its one-byte[] method is returned. No IV and no mode int
     * are used, unlike wrapKey. Any Exception is logged and gives null.
     */
    private byte[] encryptAes(String alias, byte[] data) {
        try {
            int tick = sequence + 117;
            state = tick % 128;
            int parity = tick % 2;
            Exception failure;
            failed: {
                SecretKey key;
                String engineArg;
                try {
                    // getEncryptionKey creates the key on first use, so this call may generate a
                    // key before any data is processed.
                    key = getEncryptionKey(alias);
                    int engineLength = (ViewConfiguration.getScrollBarSize() >> 8) + 10;
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    int engineOffset = (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1) + 261;
                    char engineKey = (char) ((android.os.Process.myTid() >> 22) + 37922);
                    Object[] engineOut = new Object[1];
                    decodeChars(engineLength, engineOffset, engineKey, engineOut);
                    engineArg = ((String) engineOut[0]).intern();
                } catch (Exception e1) {
                    failure = e1;
                    break failed;
                }
                int tick2 = state + 95;
                sequence = tick2 % 128;
                int parity2 = tick2 % 2;
                byte[] table;
                Object engine;
                try {
                    Object[] args = {engineArg};
                    table = SecureKeyStore.byteTable;
                    byte classA = (byte) table[7];
                    byte classB = (byte) table[133];
                    Object[] classOut = new Object[1];
                    decodeBytes(classA, classB, (short) 188, classOut);
                    Class<?> clazz = Class.forName((String) classOut[0]);
                    byte methodA = (byte) (table[34] - 1);
                    byte methodB = (byte) table[21];
                    Object[] methodOut = new Object[1];
                    decodeBytes(methodA, methodB, (short) 420, methodOut);
                    engine = clazz.getMethod((String) methodOut[0], String.class).invoke(null, args);
                } catch (Throwable e1) {
                    try {
                        Throwable cause = e1.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e1;
                    } catch (Exception e2) {
                        failure = e2;
                        break failed;
                    }
                }
                try {
                    // The key is the only init argument; the getMethod lookup below matches one
                    // parameter of a decoded type.
                    Object[] args = {key};
                    byte classA = (byte) table[7];
                    byte classB = (byte) table[133];
                    Object[] classOut = new Object[1];
                    decodeBytes(classA, classB, (short) 188, classOut);
                    Class<?> clazz = Class.forName((String) classOut[0]);
                    byte methodA = (byte) table[48];
                    byte methodB = (byte) table[46];
                    Object[] methodOut = new Object[1];
                    decodeBytes(methodA, methodB, (short) 165, methodOut);
                    String methodName = (String) methodOut[0];
                    Class[] types = new Class[1];
                    // The parameter type is decoded with the same arguments used for the key
                    // parameter in wrapKey, decryptAes and the RSA methods.
                    byte typeA = (byte) (table[7] - 1);
                    byte typeB = (byte) table[133];
                    Object[] typeOut = new Object[1];
                    decodeBytes(typeA, typeB, (short) 334, typeOut);
                    types[0] = Class.forName((String) typeOut[0]);
                    clazz.getMethod(methodName, types).invoke(engine, args);
                } catch (Throwable e1) {
                    try {
                        Throwable cause = e1.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e1;
                    } catch (Exception e2) {
                        failure = e2;
                        break failed;
                    }
                }
                int tick3 = state + 71;
                sequence = tick3 % 128;
                int parity3 = tick3 % 2;
                try {
                    Object[] args = {data};
                    byte classA = (byte) table[7];
                    byte classB = (byte) table[133];
                    Object[] classOut = new Object[1];
                    decodeBytes(classA, classB, (short) 188, classOut);
                    Class<?> clazz = Class.forName((String) classOut[0]);
                    byte methodA = (byte) -table[71];
                    byte methodB = (byte) (byteTableMask & 0x5b);
                    short methodC = (short) table[17];
                    Object[] methodOut = new Object[1];
                    decodeBytes(methodA, methodB, methodC, methodOut);
                    // The engine's output is returned directly, with no IV or other prefix added.
                    return (byte[]) clazz.getMethod((String) methodOut[0], byte[].class).invoke(engine, args);
                } catch (Throwable e1) {
                    try {
                        Throwable cause = e1.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e1;
                    } catch (Exception e2) {
                        failure = e2;
                    }
                }
            }
            int tagLength = MotionEvent.axisFromString("") + 38;
            int tagOffset = 43 - Drawable.resolveOpacity(0, 0);
            char tagKey = (char) ExpandableListView.getPackedPositionType(0L);
            Object[] tagOut = new Object[1];
            decodeChars(tagLength, tagOffset, tagKey, tagOut);
            String tag = ((String) tagOut[0]).intern();
            int messageLength = (ViewConfiguration.getKeyRepeatDelay() >> 16) + 22;
            int messageOffset = (ViewConfiguration.getMaximumFlingVelocity() >> 16) + 336;
            char messageKey = (char) (ViewConfiguration.getFadingEdgeLength() >> 16);
            Object[] messageOut = new Object[1];
            decodeChars(messageLength, messageOffset, messageKey, messageOut);
            Log.e(tag, ((String) messageOut[0]).intern(), failure);
            return null;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Uses alias as a Base64-encoded public key: decodePublicKey parses it, a cipher is made from
     * a decoded transformation and initialised with 2 and that key, and the result of processing
     * data is returned. Nothing is read from the KeyStore here. A failure in parsing, cipher
     * creation, initialisation or processing is logged and gives null.
     */
    private byte[] decryptRsa(String alias, byte[] data) {
        try {
            int tick = sequence + 23;
            state = tick % 128;
            int parity = tick % 2;
            Exception failure;
            failed: {
                PublicKey key;
                String transformation;
                try {
                    // The alias string itself is parsed as key material, so a plain alias name
                    // fails here in Base64 or key-spec parsing and is logged.
                    key = decodePublicKey(alias);
                    int cipherLength = 20 - View.resolveSize(0, 0);
                    double convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                    int cipherOffset = 358 - (convertQuartSecToDecDegrees > 0.0 ? 1 : convertQuartSecToDecDegrees == 0.0 ? 0 : -1);
                    long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                    // The key is the sign of the elapsed CPU time minus 1: 0 for a positive time,
                    // and -1 for zero, which the char cast turns into 0xFFFF.
                    char cipherKey = (char) ((elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) - 1);
                    Object[] cipherOut = new Object[1];
                    decodeChars(cipherLength, cipherOffset, cipherKey, cipherOut);
                    transformation = ((String) cipherOut[0]).intern();
                } catch (Exception e1) {
                    failure = e1;
                    break failed;
                }
                int tick2 = state + 115;
                sequence = tick2 % 128;
                int parity2 = tick2 % 2;
                byte[] table;
                Object cipher;
                try {
                    Object[] args = {transformation};
                    table = SecureKeyStore.byteTable;
                    byte classA = (byte) table[36];
                    byte classB = (byte) table[133];
                    short classC = (short) -table[61];
                    Object[] classOut = new Object[1];
                    decodeBytes(classA, classB, classC, classOut);
                    Class<?> clazz = Class.forName((String) classOut[0]);
                    byte methodA = (byte) (table[34] - 1);
                    byte methodB = (byte) table[21];
                    Object[] methodOut = new Object[1];
                    decodeBytes(methodA, methodB, (short) 420, methodOut);
                    cipher = clazz.getMethod((String) methodOut[0], String.class).invoke(null, args);
                } catch (Throwable e1) {
                    try {
                        Throwable cause = e1.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e1;
                    } catch (Exception e2) {
                        failure = e2;
                        break failed;
                    }
                }
                int tick3 = sequence + 107;
                state = tick3 % 128;
                int parity3 = tick3 % 2;
                try {
                    Object[] args = new Object[2];
                    args[1] = key;
                    // Decrypt and encrypt paths differ only in this int, 2 here and 1 in
                    // encryptRsa.
                    args[0] = 2;
                    byte classA = (byte) table[36];
                    byte classB = (byte) table[133];
                    short classC = (short) -table[61];
                    Object[] classOut = new Object[1];
                    decodeBytes(classA, classB, classC, classOut);
                    Class<?> clazz = Class.forName((String) classOut[0]);
                    byte methodA = (byte) table[48];
                    byte methodB = (byte) table[46];
                    Object[] methodOut = new Object[1];
                    decodeBytes(methodA, methodB, (short) 165, methodOut);
                    String methodName = (String) methodOut[0];
                    Class[] types = new Class[2];
                    types[0] = int.class;
                    byte typeA = (byte) (table[7] - 1);
                    byte typeB = (byte) table[133];
                    Object[] typeOut = new Object[1];
                    decodeBytes(typeA, typeB, (short) 334, typeOut);
                    types[1] = Class.forName((String) typeOut[0]);
                    clazz.getMethod(methodName, types).invoke(cipher, args);
                } catch (Throwable e1) {
                    try {
                        Throwable cause = e1.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e1;
                    } catch (Exception e2) {
                        failure = e2;
                        break failed;
                    }
                }
                try {
                    Object[] args = {data};
                    byte classA = (byte) table[36];
                    byte classB = (byte) table[133];
                    short classC = (short) -table[61];
                    Object[] classOut = new Object[1];
                    decodeBytes(classA, classB, classC, classOut);
                    Class<?> clazz = Class.forName((String) classOut[0]);
                    byte methodA = (byte) -table[71];
                    byte methodB = (byte) (byteTableMask & 0x5b);
                    short methodC = (short) table[17];
                    Object[] methodOut = new Object[1];
                    decodeBytes(methodA, methodB, methodC, methodOut);
                    return (byte[]) clazz.getMethod((String) methodOut[0], byte[].class).invoke(cipher, args);
                } catch (Throwable e1) {
                    try {
                        Throwable cause = e1.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e1;
                    } catch (Exception e2) {
                        failure = e2;
                    }
                }
            }
            int tagLength = Gravity.getAbsoluteGravity(0, 0) + 37;
            int tagOffset = (android.os.Process.myPid() >> 22) + 43;
            char tagKey = (char) TextUtils.getOffsetBefore("", 0);
            Object[] tagOut = new Object[1];
            decodeChars(tagLength, tagOffset, tagKey, tagOut);
            String tag = ((String) tagOut[0]).intern();
            float length = PointF.length(0.0F, 0.0F);
            int messageLength = (length > 0.0F ? 1 : length == 0.0F ? 0 : -1) + 37;
            int messageOffset = View.resolveSize(0, 0) + 378;
            char messageKey = (char) (55787 - TextUtils.getCapsMode("", 0, 0));
            Object[] messageOut = new Object[1];
            decodeChars(messageLength, messageOffset, messageKey, messageOut);
            Log.e(tag, ((String) messageOut[0]).intern(), failure);
            return null;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Same flow as decryptRsa but with 1 as the init int. The decodeChars arguments for the
     * transformation depend on the parity of state + 105: an even sum uses the set built on 37 and
     * 415, an odd sum the other set.
     */
    private byte[] encryptRsa(String alias, byte[] data) {
        try {
            int tick = state + 105;
            sequence = tick % 128;
            int branch = tick % 2 != 0 ? 25 : 9;
            Exception failure;
            failed: {
                PublicKey key;
                byte[] table;
                Object cipher;
                try {
                    String decoded;
                    // branch is 9 for an even tick and 25 for an odd one; both arms parse the
                    // alias through decodePublicKey before decoding.
                    if (branch != 25) {
                        key = decodePublicKey(alias);
                        int cipherLength = (KeyEvent.getMaxKeyCode() >> 16) + 37;
                        int cipherOffset = View.MeasureSpec.getSize(0) + 415;
                        char cipherKey = (char) Gravity.getAbsoluteGravity(0, 0);
                        Object[] cipherOut = new Object[1];
                        decodeChars(cipherLength, cipherOffset, cipherKey, cipherOut);
                        decoded = (String) cipherOut[0];
                    } else {
                        key = decodePublicKey(alias);
                        int cipherLength = 74 >>> (KeyEvent.getMaxKeyCode() >>> 16);
                        int cipherOffset = View.MeasureSpec.getSize(1) + 2144;
                        char cipherKey = (char) Gravity.getAbsoluteGravity(1, 0);
                        Object[] cipherOut = new Object[1];
                        decodeChars(cipherLength, cipherOffset, cipherKey, cipherOut);
                        decoded = (String) cipherOut[0];
                    }
                    String transformation = decoded.intern();
                    try {
                        Object[] args = {transformation};
                        table = SecureKeyStore.byteTable;
                        byte classA = (byte) table[36];
                        byte classB = (byte) table[133];
                        short classC = (short) -table[61];
                        Object[] classOut = new Object[1];
                        decodeBytes(classA, classB, classC, classOut);
                        Class<?> clazz = Class.forName((String) classOut[0]);
                        byte methodA = (byte) (table[34] - 1);
                        byte methodB = (byte) table[21];
                        Object[] methodOut = new Object[1];
                        decodeBytes(methodA, methodB, (short) 420, methodOut);
                        cipher = clazz.getMethod((String) methodOut[0], String.class).invoke(null, args);
                    } catch (Throwable e1) {
                        Throwable cause = e1.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e1;
                    }
                } catch (Exception e1) {
                    failure = e1;
                    break failed;
                }
                int tick2 = sequence + 77;
                state = tick2 % 128;
                int parity2 = tick2 % 2;
                try {
                    Object[] args = new Object[2];
                    args[1] = key;
                    // 1 is passed where decryptRsa passes 2; the public key from decodePublicKey
                    // is the second argument.
                    args[0] = 1;
                    byte classA = (byte) table[36];
                    byte classB = (byte) table[133];
                    short classC = (short) -table[61];
                    Object[] classOut = new Object[1];
                    decodeBytes(classA, classB, classC, classOut);
                    Class<?> clazz = Class.forName((String) classOut[0]);
                    byte methodA = (byte) table[48];
                    byte methodB = (byte) table[46];
                    Object[] methodOut = new Object[1];
                    decodeBytes(methodA, methodB, (short) 165, methodOut);
                    String methodName = (String) methodOut[0];
                    Class[] types = new Class[2];
                    types[0] = int.class;
                    byte typeA = (byte) (table[7] - 1);
                    byte typeB = (byte) table[133];
                    Object[] typeOut = new Object[1];
                    decodeBytes(typeA, typeB, (short) 334, typeOut);
                    types[1] = Class.forName((String) typeOut[0]);
                    clazz.getMethod(methodName, types).invoke(cipher, args);
                } catch (Throwable e1) {
                    try {
                        Throwable cause = e1.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e1;
                    } catch (Exception e2) {
                        failure = e2;
                        break failed;
                    }
                }
                int tick3 = state + 115;
                sequence = tick3 % 128;
                int parity3 = tick3 % 2;
                try {
                    Object[] args = {data};
                    byte classA = (byte) table[36];
                    byte classB = (byte) table[133];
                    short classC = (short) -table[61];
                    Object[] classOut = new Object[1];
                    decodeBytes(classA, classB, classC, classOut);
                    Class<?> clazz = Class.forName((String) classOut[0]);
                    byte methodA = (byte) -table[71];
                    byte methodB = (byte) (byteTableMask & 0x5b);
                    short methodC = (short) table[17];
                    Object[] methodOut = new Object[1];
                    decodeBytes(methodA, methodB, methodC, methodOut);
                    return (byte[]) clazz.getMethod((String) methodOut[0], byte[].class).invoke(cipher, args);
                } catch (Throwable e1) {
                    try {
                        Throwable cause = e1.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e1;
                    } catch (Exception e2) {
                        failure = e2;
                    }
                }
            }
            float complexToFloat = TypedValue.complexToFloat(0);
            int tagLength = 37 - (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1);
            long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
            int tagOffset = 42 - (packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1);
            char tagKey = (char) (ViewConfiguration.getDoubleTapTimeout() >> 16);
            Object[] tagOut = new Object[1];
            decodeChars(tagLength, tagOffset, tagKey, tagOut);
            String tag = ((String) tagOut[0]).intern();
            long elapsedRealtime = SystemClock.elapsedRealtime();
            int messageLength = 38 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1);
            int messageOffset = 451 - MotionEvent.axisFromString("");
            char messageKey = (char) (39561 - TextUtils.indexOf("", '0', 0, 0));
            Object[] messageOut = new Object[1];
            decodeChars(messageLength, messageOffset, messageKey, messageOut);
            Log.e(tag, ((String) messageOut[0]).intern(), failure);
            return null;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Builds an OAEPParameterSpec from a decoded digest name and a decoded mask function name,
     * with MGF1ParameterSpec.SHA1 as the mask parameters and PSource.PSpecified.DEFAULT, an empty
     * label, as the encoding input. The digest name uses the constants 18 and 56881 that
     * digests[0] in generateKeyPair also uses.
     */
    private static AlgorithmParameterSpec createOaepSpec() {
        int digestLength = 7 - Color.blue(0);
        int digestOffset = (ViewConfiguration.getPressedStateDuration() >> 16) + 18;
        char digestKey = (char) (56881 - (ViewConfiguration.getKeyRepeatTimeout() >> 16));
        Object[] digestOut = new Object[1];
        decodeChars(digestLength, digestOffset, digestKey, digestOut);
        String mdName = ((String) digestOut[0]).intern();
        int mgfLength = 4 - View.getDefaultSize(0, 0);
        int mgfOffset = 489 - (ViewConfiguration.getKeyRepeatDelay() >> 16);
        char mgfKey = (char) (18882 - TextUtils.getTrimmedLength(""));
        Object[] mgfOut = new Object[1];
        decodeChars(mgfLength, mgfOffset, mgfKey, mgfOut);
        String mgfName = ((String) mgfOut[0]).intern();
        // The mask function always uses SHA-1 parameters, whatever digest name was decoded above.
        MGF1ParameterSpec mgfSpec = MGF1ParameterSpec.SHA1;
        PSource.PSpecified source = PSource.PSpecified.DEFAULT;
        OAEPParameterSpec oaepSpec = new OAEPParameterSpec(mdName, mgfName, mgfSpec, source);
        int tick = state + 99;
        sequence = tick % 128;
        int parity = tick % 2;
        return oaepSpec;
    }

    /**
     * Processes data with the object getKeyValue returns for alias, using a cipher from a decoded
     * transformation that is initialised with 2, that key and the OAEP parameters from
     * createOaepSpec. Any Exception is logged with the alias in the message and gives null.
     */
    private byte[] decryptWithPrivateKey(String alias, byte[] data) {
        try {
            Exception failure;
            failed: {
                Object privateKey;
                byte[] table;
                Object cipher;
                AlgorithmParameterSpec spec;
                try {
                    // getKeyValue calls getEntry, which calls generateKeyPair, so the entry is
                    // created here if it does not exist yet.
                    privateKey = getKeyValue(alias);
                    int cipherLength = TextUtils.lastIndexOf("", '0') + 38;
                    int cipherOffset = Color.argb(0, 0, 0, 0) + 415;
                    char cipherKey = (char) (ViewConfiguration.getMaximumFlingVelocity() >> 16);
                    Object[] cipherOut = new Object[1];
                    decodeChars(cipherLength, cipherOffset, cipherKey, cipherOut);
                    String transformation = ((String) cipherOut[0]).intern();
                    try {
                        Object[] args = {transformation};
                        table = SecureKeyStore.byteTable;
                        byte classA = (byte) table[36];
                        byte classB = (byte) table[133];
                        short classC = (short) -table[61];
                        Object[] classOut = new Object[1];
                        decodeBytes(classA, classB, classC, classOut);
                        Class<?> clazz = Class.forName((String) classOut[0]);
                        byte methodA = (byte) (table[34] - 1);
                        byte methodB = (byte) table[21];
                        Object[] methodOut = new Object[1];
                        decodeBytes(methodA, methodB, (short) 420, methodOut);
                        cipher = clazz.getMethod((String) methodOut[0], String.class).invoke(null, args);
                    } catch (Throwable e1) {
                        Throwable cause = e1.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e1;
                    }
                    // The OAEP spec is built in the same try as the key and cipher, so a failure
                    // there also goes to the logging path.
                    spec = createOaepSpec();
                } catch (Exception e1) {
                    failure = e1;
                    break failed;
                }
                int tick = SecureKeyStore.state + 77;
                sequence = tick % 128;
                int parity = tick % 2;
                try {
                    Object[] args = new Object[3];
                    args[2] = spec;
                    args[1] = privateKey;
                    // The three init arguments are the int 2, the key object and the OAEP spec,
                    // matched by int, a decoded type and AlgorithmParameterSpec.
                    args[0] = 2;
                    byte classA = (byte) table[36];
                    byte classB = (byte) table[133];
                    short classC = (short) -table[61];
                    Object[] classOut = new Object[1];
                    decodeBytes(classA, classB, classC, classOut);
                    Class<?> clazz = Class.forName((String) classOut[0]);
                    byte methodA = (byte) table[48];
                    byte methodB = (byte) table[46];
                    Object[] methodOut = new Object[1];
                    decodeBytes(methodA, methodB, (short) 165, methodOut);
                    String methodName = (String) methodOut[0];
                    Class[] types = new Class[3];
                    types[0] = int.class;
                    byte typeA = (byte) (table[7] - 1);
                    byte typeB = (byte) table[133];
                    Object[] typeOut = new Object[1];
                    decodeBytes(typeA, typeB, (short) 334, typeOut);
                    types[1] = Class.forName((String) typeOut[0]);
                    types[2] = AlgorithmParameterSpec.class;
                    clazz.getMethod(methodName, types).invoke(cipher, args);
                } catch (Throwable e1) {
                    try {
                        Throwable cause = e1.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e1;
                    } catch (Exception e2) {
                        failure = e2;
                        break failed;
                    }
                }
                int current = SecureKeyStore.state;
                int tick2 = current + 21;
                sequence = tick2 % 128;
                int parity2 = tick2 % 2;
                int tick3 = current + 119;
                sequence = tick3 % 128;
                int parity3 = tick3 % 2;
                try {
                    Object[] args = {data};
                    byte classA = (byte) table[36];
                    byte classB = (byte) table[133];
                    short classC = (short) -table[61];
                    Object[] classOut = new Object[1];
                    decodeBytes(classA, classB, classC, classOut);
                    Class<?> clazz = Class.forName((String) classOut[0]);
                    byte methodA = (byte) -table[71];
                    byte methodB = (byte) (byteTableMask & 0x5b);
                    short methodC = (short) table[17];
                    Object[] methodOut = new Object[1];
                    decodeBytes(methodA, methodB, methodC, methodOut);
                    return (byte[]) clazz.getMethod((String) methodOut[0], byte[].class).invoke(cipher, args);
                } catch (Throwable e1) {
                    try {
                        Throwable cause = e1.getCause();
                        if (cause != null) {
                            throw cause;
                        }
                        throw e1;
                    } catch (Exception e2) {
                        failure = e2;
                    }
                }
            }
            int tagLength = (ViewConfiguration.getScrollDefaultDelay() >> 16) + 37;
            int tagOffset = 43 - (ViewConfiguration.getScrollBarFadeDuration() >> 16);
            char tagKey = (char) Color.blue(0);
            Object[] tagOut = new Object[1];
            decodeChars(tagLength, tagOffset, tagKey, tagOut);
            String tag = ((String) tagOut[0]).intern();
            StringBuilder builder = new StringBuilder();
            int prefixLength = (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 26;
            int prefixOffset = TextUtils.lastIndexOf("", '0') + 494;
            char prefixKey = (char) (Color.green(0) + 31280);
            Object[] prefixOut = new Object[1];
            decodeChars(prefixLength, prefixOffset, prefixKey, prefixOut);
            StringBuilder withAlias = builder.append(((String) prefixOut[0]).intern()).append(alias);
            int suffixLength = 1 - (ViewConfiguration.getTouchSlop() >> 8);
            int suffixOffset = View.MeasureSpec.getSize(0) + 519;
            char suffixKey = (char) (KeyEvent.keyCodeFromString("") + 52186);
            Object[] suffixOut = new Object[1];
            decodeChars(suffixLength, suffixOffset, suffixKey, suffixOut);
            Log.e(tag, withAlias.append(((String) suffixOut[0]).intern()).toString(), failure);
            return null;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Decodes length chars of the char table starting at offset into a string in out[0]
    private static void decodeChars(int length, int offset, char key, Object[] out) {
        // Works in two passes. The first fills decoded[i] for each index below length:
        // charTable[offset + i] is mapped to a long by a cached one-int helper, then that long,
        // the index, keySeed and key are combined by a cached four-argument helper. The second
        // pass narrows each long to a char and builds the string. Each helper is found once
        // through ReflectionCache.resolveClass and getMethod, then stored in
        // ReflectionCache.methodCache under a fixed int key.
        try {
            // index.value is never incremented in this method; both loops depend on the helper
            // invoked with the holder as both arguments to advance it up to length.
            IntHolder index = new IntHolder();
            long[] decoded = new long[length];
            index.value = 0;
            while (true) {
                // 72 means entries remain for the first pass; once index.value reaches length the
                // second pass runs and returns.
                if ((index.value < length ? 72 : 78) != 72) {
                    char[] chars = new char[length];
                    index.value = 0;
                    while ((index.value < length ? 96 : 18) != 18) {
                        int tick = stepB + 93;
                        stepA = tick % 128;
                        int parity = tick % 2;
                        // The narrowing cast keeps the low 16 bits of each long.
                        chars[index.value] = (char) (int) decoded[index.value];
                        try {
                            Object[] args = new Object[2];
                            args[1] = index;
                            args[0] = index;
                            // Key -781035113 is shared with the lookup at the end of the first
                            // pass, so whichever runs first resolves and caches the Method and the
                            // other reuses it.
                            Object method = ReflectionCache.methodCache.get(-781035113);
                            if (method == null) {
                                Class helper = (Class) ReflectionCache.resolveClass(KeyEvent.keyCodeFromString("") + 19,
                                        ImageFormat.getBitsPerPixel(0) + 64,
                                        (char) (32794 - (ViewConfiguration.getEdgeSlop() >> 16)));
                                byte base = (byte) 0;
                                byte shift = (byte) (base - 1);
                                Object[] nameOut = new Object[1];
                                decodeText(base, shift, (byte) (shift + 4), nameOut);
                                method = helper.getMethod((String) nameOut[0], Object.class, Object.class);
                                ReflectionCache.methodCache.put(-781035113, method);
                            }
                            ((Method) method).invoke(null, args);
                        } catch (Throwable e) {
                            Throwable cause = e.getCause();
                            if (cause != null) {
                                throw cause;
                            }
                            throw e;
                        }
                        int tick2 = stepA + 73;
                        stepB = tick2 % 128;
                        int parity2 = tick2 % 2;
                    }
                    out[0] = new String(chars);
                    return;
                }
                int position = index.value;
                // offset + index must be below 520, the size of charTable, or the read throws
                // ArrayIndexOutOfBoundsException, which leaves through rethrow.
                char source = charTable[offset + index.value];
                long mapped;
                try {
                    // The char is widened to int and boxed to match the helper's single int
                    // parameter.
                    Object[] args = {(int) source};
                    Object method = ReflectionCache.methodCache.get(-588342606);
                    if (method == null) {
                        Class helper = (Class) ReflectionCache.resolveClass(TextUtils.getCapsMode("", 0, 0) + 24,
                                162 - (ViewConfiguration.getEdgeSlop() >> 16),
                                (char) (ViewConfiguration.getTapTimeout() >> 16));
                        byte base = (byte) 0;
                        byte shift = (byte) (base - 1);
                        Object[] nameOut = new Object[1];
                        decodeText(base, shift, (byte) (shift + 1), nameOut);
                        method = helper.getMethod((String) nameOut[0], int.class);
                        ReflectionCache.methodCache.put(-588342606, method);
                    }
                    mapped = (Long) ((Method) method).invoke(null, args);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                // The index and keySeed go in as longs and key as an int, matching the long, long,
                // long, int lookup below.
                long step = index.value;
                long seed = SecureKeyStore.keySeed;
                long value;
                try {
                    Object[] args = new Object[4];
                    args[3] = (int) key;
                    args[2] = seed;
                    args[1] = step;
                    args[0] = mapped;
                    Object method = ReflectionCache.methodCache.get(-1638377706);
                    if (method == null) {
                        int classLength = 19 - TextUtils.getTrimmedLength("");
                        float scrollFriction = ViewConfiguration.getScrollFriction();
                        float maxVolume = AudioTrack.getMaxVolume();
                        Class helper = (Class) ReflectionCache.resolveClass(classLength,
                                64 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1),
                                (char) (32795 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1)));
                        byte base = (byte) 0;
                        byte shift = (byte) (base - 1);
                        Object[] nameOut = new Object[1];
                        decodeText(base, shift, (byte) (shift + 3), nameOut);
                        method = helper.getMethod((String) nameOut[0], long.class, long.class, long.class, int.class);
                        ReflectionCache.methodCache.put(-1638377706, method);
                    }
                    value = (Long) ((Method) method).invoke(null, args);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
                decoded[position] = value;
                try {
                    Object[] args = new Object[2];
                    args[1] = index;
                    args[0] = index;
                    Object method = ReflectionCache.methodCache.get(-781035113);
                    if (method == null) {
                        Class helper = (Class) ReflectionCache.resolveClass(TextUtils.getCapsMode("", 0, 0) + 19,
                                (ViewConfiguration.getEdgeSlop() >> 16) + 63,
                                (char) (32794 - TextUtils.indexOf("", "", 0)));
                        byte base = (byte) 0;
                        byte shift = (byte) (base - 1);
                        Object[] nameOut = new Object[1];
                        decodeText(base, shift, (byte) (shift + 4), nameOut);
                        method = helper.getMethod((String) nameOut[0], Object.class, Object.class);
                        ReflectionCache.methodCache.put(-781035113, method);
                    }
                    ((Method) method).invoke(null, args);
                } catch (Throwable e) {
                    Throwable cause = e.getCause();
                    if (cause != null) {
                        throw cause;
                    }
                    throw e;
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Decodes a string from the decode table into out[0]
    private static void decodeText(int count, byte start, int seed, Object[] out) {
        // Builds count * 4 + 1 bytes. The first is seed * 2 + 97, and each later one subtracts
        // decodeTable[index] from the previous value, with index starting at start + 5 and rising
        // by one per byte. For example count 1 gives 5 bytes and four table reads.
        int length = count * 4 + 1;
        byte[] table = decodeTable;
        int index = start + 4;
        int value = seed * 2 + 97;
        byte[] bytes = new byte[length];
        int pos = -1;
        int last = length - 1;
        if (table == null) {
            value = last + -value;
        }
        while (true) {
            pos++;
            bytes[pos] = (byte) value;
            index++;
            if (pos == last) {
                // String(bytes, 0) uses hibyte 0, so each byte becomes the char whose low byte it
                // is, giving values 0 to 255.
                out[0] = new String(bytes, 0);
                return;
            }
            value += -table[index];
        }
    }

    /**
     * Fills charTable with 520 chars read as big-endian UTF-16 pairs, the ByteBuffer default, from
     * the ISO-8859-1 bytes of a string literal, two bytes per char, then sets keySeed.
     */
    static void initCharTable() {
        try {
            char[] chars = new char[520];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 520);
            charTable = chars;
            keySeed = -1864167028880645907L;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Decodes a string from the byte table into out[0]
    private static void decodeBytes(byte lengthKey, byte valueKey, short start, Object[] out) {
        // Builds 42 - lengthKey bytes starting from 119 - valueKey; each later byte is the
        // previous value plus byteTable[index] minus 3, with index starting at start + 5. For
        // lengthKey 40 and valueKey 0 that is two bytes: 119, then 116 plus byteTable[start + 5].
        // Each call also rewrites sequence from state.
        int current = SecureKeyStore.state;
        int tick = current + 35;
        sequence = tick % 128;
        int parity = tick % 2;
        int index = start + 4;
        // lengthKey above 42 gives a negative array size and NegativeArraySizeException; exactly
        // 42 gives an empty array and an out-of-bounds write on the first pass of the loop.
        int length = 42 - lengthKey;
        byte[] table = SecureKeyStore.byteTable;
        int value = 119 - valueKey;
        byte[] bytes = new byte[length];
        int pos = -1;
        int last = length - 1;
        if ((table == null ? 0 : 1) != 1) {
            int tick2 = current + 1;
            sequence = tick2 % 128;
            int parity2 = tick2 % 2;
            value = index + last - 3;
        }
        while (true) {
            index++;
            pos++;
            bytes[pos] = (byte) value;
            if (pos == last) {
                out[0] = new String(bytes, 0);
                return;
            }
            byte delta = table[index];
            int tick3 = SecureKeyStore.state + 109;
            sequence = tick3 % 128;
            int parity3 = tick3 % 2;
            // The intermediate value is an int, and the (byte) cast at each store keeps only the
            // low 8 bits.
            value = value + delta - 3;
        }
    }

    static void initByteTable() {
        // Chooses byteTableMask from the parity of state + 11 and advances both counters. With
        // state 1, tick is 12, which is even, so the second arm runs and the mask is 55; state
        // then becomes (12 + 67) % 128 = 79.
        int tick = state + 11;
        int next = tick % 128;
        sequence = next;
        int parity = tick % 2;
        int flag = 1;
        int mask;
        if ((parity != 0 ? 0 : 1) != 1) {
            byteTable = new byte[]{};
            mask = 54;
        } else {
            byteTable = new byte[]{};
            mask = 55;
        }
        byteTableMask = mask;
        next += 67;
        state = next % 128;
        if ((next % 2 != 0 ? 0 : flag) != 0) {
            try {
                int trap = 73 / 0;
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * Assigns decodeTable and decodeTableParam; the static initializer calls it before anything
     * else, so decodeText has its table from the start.
     */
    static void initDecodeTable() {
        decodeTable = new byte[]{};
        decodeTableParam = 54;
    }

    native int fncknfhbmobneoodabbcfhjkgggladnj();

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so nothing is checked at run time and the
        // throwable, checked or not, propagates unchanged. The declared RuntimeException return
        // type lets callers write throw rethrow(e), which satisfies the compiler's reachability
        // rules even though this method never returns.
        throw (T) thrown;
    }

    /**
     * Returns the hash from Object.hashCode through super, bypassing any override in this class.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
