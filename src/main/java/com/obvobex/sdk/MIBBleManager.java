/*
 * Tracks whether the InBlue BLE scan is running and reports changes of that state to the SDK
 * listener. startScan and stopScan pass the request to the InBlue library when it is ready. A
 * DelayedAction observer polls updateScanStatus about every second and raises onBleScanStatus
 * through notifyBleScanStatus when the derived status flips. A stop is refused while a command or
 * a time synchronization runs. The observer and the scan methods share _stopRequested and
 * _bleScanStatus on the single instance from getInstance.
 */
package com.obvobex.sdk;

import android.bluetooth.BluetoothAdapter;

public class MIBBleManager {

	public enum MIBBleScanStatus {NOT_SET, STARTED, STOPPED};

	private static MIBBleManager instance = null;

	private DelayedAction _bleStatusObserver;
	/**
	 * Stays NOT_SET until the first startScan or poll; startScan forces STOPPED and
	 * updateScanStatus moves it either way.
	 */
	private MIBBleScanStatus _bleScanStatus = MIBBleScanStatus.NOT_SET;
	private boolean _scanRequested = false;
	/**
	 * Set only by a stopScan that gets through its checks, cleared by startScan.
	 */
	private boolean _scanStoppedByCallingApp = false;
	/**
	 * Read by the observer after each poll: once true, it stops rescheduling itself.
	 */
	private boolean _stopRequested = false;
	int _updateLoopCount = 0;

	private MIBBleManager() {
		// Must not be constructed
	}


    /***** Methods for the SDK
    */

    static void resetInstance() {
        // The next getInstance builds a fresh manager with status NOT_SET and no observer
        // reference.
        instance = null;
    }

    boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = null;
        // getDefaultAdapter returns null on a device without Bluetooth, which counts as disabled.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    boolean isInBlueScanRunning() {
        // Reports false rather than calling into the InBlue library before it is ready.
        if (!MIBManager.isInblueLibReady())
        {
            return false;
        }
        return MIBManager.getInBlueLib().isScanning();
    }

    boolean isScanStarted() {
        return _bleScanStatus == MIBBleScanStatus.STARTED;
    }

    synchronized void startBleObserver() {
        MIBLog.logEnter("MIBBleManager");
        _stopRequested = false;
        // An existing observer is kept; clearing _stopRequested above lets it keep rescheduling.
        if (_bleStatusObserver != null) {
            MIBLog.verbose("MIBBleManager", "_bleStatusObserver null");
            return;
        }
        MIBLog.info("MIBBleManager", "Launch BLE observer");
        // Each run polls the status, then re-arms itself for 1000 ms later unless a stop was
        // requested or the reference was dropped.
        _bleStatusObserver = new DelayedAction(new Runnable() {
            @Override
            public void run() {
                updateScanStatus();
                //Continue every 1sec:
                if (!_stopRequested && (_bleStatusObserver != null)) {
                    _bleStatusObserver.reschedule();
                }
            }
        }, 1000);
    }

    void resetBleObserver() {
        _stopRequested = false;
        // Dropping the reference makes startBleObserver build a new observer instead of returning
        // early.
        _bleStatusObserver = null;
        startBleObserver();
    }

    void startScan() throws MIBException {
        MIBLog.logEnter("MIBBleManager");
        MIBLog.info("MIBBleManager", "Starting BLE scan....");
        resetBleObserver();
        // Forcing STOPPED means the first poll that sees the InBlue scan running detects a change
        // to STARTED and notifies the listener.
        _bleScanStatus = MIBBleScanStatus.STOPPED;
        _scanRequested = true;
        _scanStoppedByCallingApp = false;
        // With Bluetooth off, the listener gets STOPPED plus BLE_NOT_ENABLED_ON_DEVICE before the
        // exception is thrown.
        if (!isBluetoothEnabled()) {
            MIBException be = new MIBException(MIBError.Name.BLE_NOT_ENABLED_ON_DEVICE);
            MIBLog.debug("MIBBleManager", "Cannot start scan because ble is disabled on the device.", be);
            notifyBleScanStatus(be);
            throw be;
        }
        if (MIBManager.isInblueLibReady())
        {
          MIBManager.getInBlueLib().startScan();
        }
        // The result is notified in onBleScanStatus
    }

    void stopScan() throws MIBException {
        MIBLog.logEnter("MIBBleManager");
        // Stopping twice is not an error: the listener just gets STOPPED with no exception.
        if (_bleScanStatus == MIBBleScanStatus.STOPPED) {
            MIBLog.info("MIBBleManager", "Scan already stopped => do nothing");
            notifyBleScanStatus(null);
            return;
        }
        // The listener is told about the refusal before the caller gets the exception.
        if (MIBCommand.getInstance().isCommandProcessing()) {
            MIBException e = new MIBException(MIBError.Name.CANNOT_STOP_BLE_SCAN_COMMAND_IS_PROCESSING);
            MIBLog.debug("MIBBleManager", "Cannot stop scan because a command is processing", e);
            notifyBleScanStatus(e);
            throw e;
        }
        if (MIBVehicleTimeSynchroManager.isAnySynchroInProgress()) {
            MIBException e = new MIBException(MIBError.Name.CANNOT_STOP_BLE_SCAN_SYNCHRO_IS_PROCESSING);
            MIBLog.debug("MIBBleManager", "Cannot stop scan because a synchronization is processing", e);
            notifyBleScanStatus(e);
            throw e;
        }
        // The observer stops after its next poll; _bleScanStatus is left for that poll to update.
        _stopRequested = true;
        _scanRequested = false;
        _scanStoppedByCallingApp = true;
        MIBLog.info("MIBBleManager", "Stop ble scan");

        if (MIBManager.isInblueLibReady())
        {
          MIBManager.getInBlueLib().stopScan();
        }
    }

    synchronized void stopBleObserver() {
        MIBLog.logEnter("MIBBleManager");
        _stopRequested = true;
        if (_bleStatusObserver != null) {
            _bleStatusObserver.cancel();
        }
        _bleStatusObserver = null;
    }

    synchronized boolean isUpdateLoopIgnored() {
        // Returns false when the InBlue scan is not running. Otherwise a counter at or below zero
        // is raised by one, and the call is ignored only while it stays at or below zero: from 0
        // it becomes 1 and gives false, from -2 it becomes -1 and gives true.
        if (!isInBlueScanRunning()) {
            return false;
        }
        if (_updateLoopCount <= 0) {
            _updateLoopCount++;
        }
        if (_updateLoopCount > 0) {
            return false;
        }
        // ignore the onUpdate call
        MIBLog.debug("MIBBleManager", "onUpdate loop ignore iteration number " + _updateLoopCount);
        return true;
    }

    public boolean scanHasBeenStoppedByCallingApp() {
        return _scanStoppedByCallingApp;
    }


    /***** Internal methods
     */

    static synchronized MIBBleManager getInstance() {
        if (instance == null) {
            instance = new MIBBleManager();
        }
        return instance;
    }


    void logScanFailure(MIBException mibException) {
        // updateScanStatus calls this with null on each status change; after the listener event,
        // only debug logs follow.
        notifyBleScanStatus(mibException);
        if (isInBlueScanRunning()) {
            MIBLog.debug("MIBBleManager", "InBlue scan is running");
            if(MIBManager.isInblueLibReady()) {

            }
        } else {
            MIBLog.debug("MIBBleManager", "InBlue scan is not running");
        }
        if (isBluetoothEnabled()) {
            MIBLog.debug("MIBBleManager", "BLE enabled on the smartphone");
        } else {
            MIBLog.debug("MIBBleManager", "BLE disabled on the smartphone");
        }
    }

    void notifyBleScanStatus(final MIBException mibException) {
        MIBListener listener = MIBManager.getInstance().getListener();
        if (listener != null) {
            // Sends the stored _bleScanStatus, not a fresh poll; a client exception is caught and
            // logged so it cannot break the caller or the observer loop.
            try { listener.onBleScanStatus(_bleScanStatus, mibException); }
            catch (Exception e) { MIBLog.debug("MIBBleManager", "Client code exception", e); }

            MIBListener.logOnBleScanStatus(_bleScanStatus, mibException);
        }
    }

    void updateScanStatus() {
        MIBLog.logEnter("MIBBleManager");
        MIBBleScanStatus newStatus = MIBBleScanStatus.STOPPED;
        if (_bleScanStatus == MIBBleScanStatus.STARTED) {
            // A STARTED scan with Bluetooth on and a vehicle connected keeps its status untouched
            // while a synchronization is busy or a command is processing.
            if (isBluetoothEnabled() && MIBVehicle.isAnyVehicleConnected()) {
                //Do not check InBlue scan relaunch if an action is running:
                if (MIBVehicleTimeSynchroManager.isAnySynchroBusy() || MIBCommand.getInstance().isCommandProcessing()) {
                    return;
                }
            }
        }
        // STARTED needs the InBlue scan running and Bluetooth on; anything else, including a
        // library not yet ready, counts as STOPPED.
        if (isInBlueScanRunning() && isBluetoothEnabled()) {
            newStatus = MIBBleScanStatus.STARTED;
        }
        // The listener is told only on a change, so a steady state raises no repeated events.
        if (_bleScanStatus != newStatus) {
            _bleScanStatus = newStatus;
            logScanFailure(null);
        }
    }

}
