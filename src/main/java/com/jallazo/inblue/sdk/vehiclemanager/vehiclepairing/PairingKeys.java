package com.jallazo.inblue.sdk.vehiclemanager.vehiclepairing;

/**
 * Holds the three key byte arrays used for pairing.
 */
public class PairingKeys {

    private byte[] firstKey;
    private byte[] secondKey;
    private byte[] thirdKey;

    /**
     * Keeps the given arrays without copying them. Changes the caller makes later show through the
     * getters.
     */
    public PairingKeys(byte[] firstKey, byte[] secondKey, byte[] thirdKey){
        this.firstKey = firstKey;
        this.secondKey = secondKey;
        this.thirdKey = thirdKey;
    }

    public byte[] getSecondKey() {
        return secondKey;
    }

    public byte[] getFirstKey() {
        return firstKey;
    }

    public byte[] getThirdKey() {
        return thirdKey;
    }

}
