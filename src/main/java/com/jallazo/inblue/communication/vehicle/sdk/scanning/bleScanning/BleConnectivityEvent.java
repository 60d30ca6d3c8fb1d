/*
 * The two adapter states that BleScanning publishes and that DeviceScanning and DeviceInRange
 * react to.
 */
package com.jallazo.inblue.communication.vehicle.sdk.scanning.bleScanning;

/**
 * Bluetooth adapter state as BleScanning reports it.
 */
public enum BleConnectivityEvent {
    BLE_ENABLED,
    BLE_DISABLED
}
