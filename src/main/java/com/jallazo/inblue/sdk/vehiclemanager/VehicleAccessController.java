/*
 * Each command takes the vehicle it acts on and returns nothing, so results must come back through
 * other channels. startAccess alone takes the internal vehicle type; the others take the public
 * Vehicle.
 */
package com.jallazo.inblue.sdk.vehiclemanager;

import com.jallazo.inblue.sdk.Vehicle;

/**
 * The vehicle accesses: the commands the application sends to a vehicle, and the passive access
 * step the AccessEventMonitor repeats while the vehicle is at start position.
 */
public interface VehicleAccessController {

    void startAccess(InternalVehicle vehicle);

    void sendRfTest(Vehicle vehicle);

    void refreshTrxInfo(Vehicle vehicle);

    void onVehicleEvent(Vehicle vehicle);

    void unlock(Vehicle vehicle);

    void lock(Vehicle vehicle);

    void openCloseTrunk(Vehicle vehicle);

    void lockUnlockTrunk(Vehicle vehicle);

    void sendPanic(Vehicle vehicle);

    void powerWindowUp(Vehicle vehicle);

    void powerWindowDown(Vehicle vehicle);

    void lockAndPowerWindowUp(Vehicle vehicle);

    void preAuthentication(Vehicle vehicle);

    void refreshSpPairedList(Vehicle vehicle);
}
