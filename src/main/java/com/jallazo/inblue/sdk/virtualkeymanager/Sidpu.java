/*
 * Holds a 16-byte value with hex conversion, copying it on construction and on each read.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

public class Sidpu {

    private final static int SIDPU_LENGTH = 16;
    private final byte[] value;

    Sidpu(byte[] value){
        this.value = Arrays.copyOf(value, SIDPU_LENGTH);
    }

    public static Sidpu fromHex(String hex) throws IllegalArgumentException {
        byte[] data = Utils.hexStringToByteArray(hex);
        // fromHex rejects any decoded length other than 16.
        if (data.length != SIDPU_LENGTH) {
            throw new IllegalArgumentException("Sidpu should be " + SIDPU_LENGTH  + " bytes, " + data.length + " provided");
        } else{
            return new Sidpu(data);
        }
    }

    public static Sidpu fromBytes(byte[] data) throws IllegalArgumentException {
        // Unlike fromHex, passes any length to the constructor, which zero-pads or truncates to
        // 16; a 10-byte input gets six trailing zeros.
        return new Sidpu(data);
    }

    public byte[] toBytes(){
        return Arrays.copyOf(value, SIDPU_LENGTH);
    }

    @Override
    public String toString() {
        return Utils.byteArrayToHexString(value);
    }
}
