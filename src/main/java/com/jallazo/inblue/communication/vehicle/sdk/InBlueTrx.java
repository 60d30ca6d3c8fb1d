/*
 * Holds one scanned TRX. Every field is fixed at construction except status, which starts at
 * IN_RANGE and changes only through setStatus. Identity, equality, hashing and the printed form
 * all read the MAC address from the BluetoothDevice on each call, so device must not be null.
 */
package com.jallazo.inblue.communication.vehicle.sdk;

import android.bluetooth.BluetoothDevice;

/**
 * A vehicle transceiver (TRX) as last scanned: the cidpu its advertisement matched, the decoded
 * advertisement, the BLE device with its signal strength and bond state, and its status in range.
 * Two instances are equal when they have the same MAC address, so successive scans of one TRX
 * find the same DeviceInRange.
 */
public class InBlueTrx {

    public enum Status {
        IN_RANGE,
        NOT_IN_RANGE,
        UNAVAILABLE,
        IN_CONNECTION
    }

    private final String cidpu;
    private final ScanInfo scanInfo;
    private final BluetoothDevice device;
    private final int rssi;
    private final boolean bonded;
    /**
     * The only mutable field. A fresh instance made from a new scan is IN_RANGE again, whatever
     * status an equal, earlier instance held.
     */
    private Status status = Status.IN_RANGE;

    public InBlueTrx(String cidpu, ScanInfo scanInfo, BluetoothDevice device, int rssi, boolean bonded) {
        this.cidpu = cidpu;
        this.scanInfo = scanInfo;
        this.device = device;
        this.rssi = rssi;
        this.bonded = bonded;
    }

    /**
     * @return the matched cidpu, 64 upper-case hex characters
     */
    public String getCidpu() {
        return cidpu;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getMacAddress() {
        return device.getAddress();
    }

    public ScanInfo getScanInfo() {
        return scanInfo;
    }

    public int getRssi() {
        return rssi;
    }

    public boolean isBonded() {
        return bonded;
    }

    /**
     * @return the scanned device, for connectGatt and createBond
     */
    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    @Override
    public boolean equals(Object o) {
        // rssi, cidpu, bond state, scan data and status are all ignored. Two scans of one TRX
        // taken at different signal strengths compare equal. hashCode uses the same key, which
        // keeps the equals and hashCode contract.
        return o instanceof InBlueTrx && getMacAddress().equals(((InBlueTrx) o).getMacAddress());
    }

    @Override
    public int hashCode() {
        return getMacAddress().hashCode();
    }

    @Override
    public String toString() {
        return "[TRX " + getMacAddress() + "][cidpu: " + cidpu + "][status: " + status + "][rssi: " + rssi
                + "][bonded: " + bonded + "][" + scanInfo + "]";
    }
}
