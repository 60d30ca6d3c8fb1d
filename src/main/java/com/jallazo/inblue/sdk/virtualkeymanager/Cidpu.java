/*
 * Holds a 32-byte value with hex conversion; the public factories check the length, while the
 * package-private constructor does not.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

public class Cidpu {

    private final static int CIDPU_LENGTH = 32;
    private final byte[] value;

    Cidpu(byte[] value){
        // Arrays.copyOf zero-pads shorter input and truncates longer input to 32 bytes, so callers
        // inside the package get no length error.
        this.value = Arrays.copyOf(value, CIDPU_LENGTH);
    }

    public static Cidpu fromHex(String hex) throws IllegalArgumentException {
        return fromBytes(Utils.hexStringToByteArray(hex));
    }

    public static Cidpu fromBytes(byte[] data) throws IllegalArgumentException {
        // Only exactly 32 bytes pass; fromHex also goes through this check.
        if (data.length != CIDPU_LENGTH) {
            throw new IllegalArgumentException("Cidpu should be " + CIDPU_LENGTH +" bytes, " + data.length + " provided");
        }
        return new Cidpu(data);
    }

    public byte[] toBytes(){
        return Arrays.copyOf(value, CIDPU_LENGTH);
    }

    @Override
    public String toString() {
        return Utils.byteArrayToHexString(value);
    }
}
