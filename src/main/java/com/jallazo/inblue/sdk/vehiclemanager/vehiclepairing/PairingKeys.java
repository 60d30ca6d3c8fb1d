package com.jallazo.inblue.sdk.vehiclemanager.vehiclepairing;

/**
 * Holds the three key byte arrays used for pairing: the key identity, secret and check.
 */
public class PairingKeys {

    private byte[] keyIdentity;
    private byte[] keySecret;
    private byte[] keyCheck;

    /**
     * Keeps the given arrays without copying them. Changes the caller makes later show through the
     * getters.
     */
    public PairingKeys(byte[] keyIdentity, byte[] keySecret, byte[] keyCheck){
        this.keyIdentity = keyIdentity;
        this.keySecret = keySecret;
        this.keyCheck = keyCheck;
    }

    public byte[] getKeySecret() {
        return keySecret;
    }

    public byte[] getKeyIdentity() {
        return keyIdentity;
    }

    public byte[] getKeyCheck() {
        return keyCheck;
    }

}
