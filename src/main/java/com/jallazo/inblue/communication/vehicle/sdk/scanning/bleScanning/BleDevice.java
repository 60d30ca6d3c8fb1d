/*
 * Immutable record of one matched advertisement: the cidpu it matched, the decoded ScanInfo, the
 * BluetoothDevice, its signal strength and its bond state. DeviceScanning copies these fields into
 * an InBlueTrx.
 */
package com.jallazo.inblue.communication.vehicle.sdk.scanning.bleScanning;

import android.bluetooth.BluetoothDevice;

import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;

/**
 * One advertisement of a transceiver that matched a cidpu: the decoded manufacturer data and the
 * device that sent it.
 */
public class BleDevice {

    private final String cidpu;
    private final ScanInfo manufacturerData;
    private final BluetoothDevice device;
    private final int rssi;
    private final boolean bonded;

    public BleDevice(String cidpu, ScanInfo manufacturerData, BluetoothDevice device, int rssi, boolean isBonded) {
        this.cidpu = cidpu;
        this.manufacturerData = manufacturerData;
        this.device = device;
        this.rssi = rssi;
        this.bonded = isBonded;
    }

    public String getCidpu() {
        return cidpu;
    }

    public ScanInfo getManufacturerData() {
        return manufacturerData;
    }

    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    public String getBleAddress() {
        // Read from the BluetoothDevice on each call, so a null device fails here and in toString.
        return device.getAddress();
    }

    public int getRssi() {
        return rssi;
    }

    public boolean isBonded() {
        return bonded;
    }

    /**
     * True when the advertisement has an encrypted status (formats 3, 4 and 0x83) that could not be
     * read, i.e. its scan response was not received: the status decoders always set an engine
     * status, a ScanInfo without one carries no status.
     */
    public boolean hasEncryptedStatus() {
        byte version = manufacturerData.getVersion();
        // Format 3 with only 21 bytes parses without a status block, so the engine status stays
        // unset and this returns true; format 1 returns false whatever its engine status.
        return version != ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V1 && version != ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V2
                && manufacturerData.getEngineStatus() == null;
    }

    @Override
    public String toString() {
        // Gives the address, cidpu, rssi and bond state, then appends ScanInfo's own toString.
        return "[" + getBleAddress() + "][cidpu: " + cidpu + "][rssi: " + rssi + "][bonded: " + bonded + "]" + manufacturerData;
    }
}
