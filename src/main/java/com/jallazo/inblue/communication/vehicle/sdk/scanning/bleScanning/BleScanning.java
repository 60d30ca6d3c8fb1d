/*
 * Runs Android BLE scanning for advertisements that carry manufacturer data under MANUFACTURER_ID,
 * and turns the matching ones into BleDevice events on an RxJava subject. initialize must run
 * first: it loads the persisted restart history, takes the BluetoothAdapter and registers a
 * receiver that maps adapter state changes to connectivity events. startScanning starts a filtered
 * scan plus a 15 s timer that stops and restarts it. Each start is appended to a restart history
 * saved in SharedPreferences, so isRestartNeeded can skip a restart within 7 s of the last one.
 * Each result is handed to ScanThreadPool, parsed, checked against the CIDPU list, an RSSI floor
 * and the OEM and beacon filters, then emitted; scan failures reach a separate error subject after
 * a delay.
 */
package com.jallazo.inblue.communication.vehicle.sdk.scanning.bleScanning;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.DeviceFiltering;
import com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.AdvertisingInfo;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public final class BleScanning {

    /**
     * Preference file opened in private mode by both loadStats and saveStats.
     */
    public static final String JALLAZO_COM_SDK_PREFERENCES_FILE_NAME = "jallazo_com_sdk_persistent_values";

    /**
     * Key under which the JSON form of BleScanningStats is stored.
     */
    private static final String STATS_PREFERENCE_KEY = "ble_scanning_stats_storage_preference";

    /**
     * Company identifier used both as the manufacturer key in all three scan filters and as the
     * lookup key into the map built by ScanRecordParser.
     */
    static final int MANUFACTURER_ID = 0x1EE;

    private static final int RESERVED_BYTE_0 = 0;
    private static final int RESERVED_BYTE_1 = 0;
    private static final int RESERVED_BYTE_2 = 0;
    private static final int RESERVED_BYTE_3 = 0;
    static final String LOG_TAG = "IBL/BleScanning";
    /**
     * Period of the restart timer; the first timer-driven restart comes 15 s after startScanning.
     */
    private static final int RESTART_INTERVAL_MS = 15000; // milliseconds
    /**
     * Delay before a scan failure is reported; a scan result arriving inside this window cancels
     * the report.
     */
    private static final int RETRY_DELAY_MS = 5000;
    /**
     * Strict floor: a device at -90 dBm is dropped, one at -89 dBm can pass.
     */
    private static final int MIN_RSSI_DBM = -90;
    /**
     * Set by stopScanning(true) and cleared by startScanning(true); while set, isRestartNeeded
     * returns false, so neither the timer nor restartScanning restarts the scan.
     */
    private boolean restartSuppressed; // true if restart should be suppressed

    /**
     * Set to true by startScanning and restartScanning even when the adapter is off, so it
     * reflects the requested state rather than the radio state.
     */
    private boolean scanEnabled; // Indicates if ble scanning should be effectively running (or not)
    private Context context;
    private String oemFilter = "";
    /**
     * Candidate CIDPU strings; AdvertisingInfo picks the one present in the record, and a result
     * matching none of them is dropped.
     */
    private ArrayList<String> cidpuList = new ArrayList<>();
    /**
     * Addresses compared exactly with BleDevice.getBleAddress; a listed device is emitted even if
     * it fails the OEM filter.
     */
    private ArrayList<String> beaconAddressList = new ArrayList<>();
    /**
     * Restart history; stays null until initialize runs.
     */
    private BleScanningStats stats;

    /**
     * Bound to the main looper and used only for the delayed failure report.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()); // Handler to postDelayed callback
    /**
     * The same instance is passed to startScan and stopScan, because Android identifies a running
     * scan by its callback object.
     */
    private final ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Removes every pending callback and message on this handler, which also drops a
            // delayed onScanFailed report that has not run yet.
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            // Parsing and filtering are handed to ScanThreadPool, so this callback returns without
            // doing that work itself.
            ScanThreadPool.post(new Runnable() {
                @Override
                public void run() {
                    handleScanResult(result);
                }
            });
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batch results are only counted in the log; they are not parsed or forwarded.
            LogManager.i(LOG_TAG, "onBatchScanResults()" + results.size());
        }

        @Override
        public void onScanFailed(final int errorCode) {
            if (handler != null) {
                // Example: a failure at time t followed by a result at t+2 s means the result's
                // removeCallbacksAndMessages drops this runnable, so nothing is emitted; with no
                // result, BLE_SCAN_FAIL_ERROR is emitted at t+5 s whatever the errorCode, which is
                // only logged.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        LogManager.e(LOG_TAG, "onScanFailed(): " + errorCode);
                        if (scanErrorSubject != null) {
                            scanErrorSubject.onNext(InBlueComLib.Error.BLE_SCAN_FAIL_ERROR);
                        }
                    }
                }, RETRY_DELAY_MS);
            }
        }
    };
    /**
     * Returns false here, so the guard in updateScanning never blocks a start or a stop.
     */
    public boolean isThresholdReached() {
        return false;
    }

    /**
     * Drops the result at the first failed step: no record, no data under MANUFACTURER_ID, no
     * matching CIDPU, RSSI too low, or no filter passed; otherwise it emits the built BleDevice on
     * devicesSubject.
     */
    private void handleScanResult(ScanResult result) {
        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord == null) {
            LogManager.w(LOG_TAG, "Null Android ScanRecord in ScanResult");
            return;
        }

        // When the raw bytes are malformed, the parser's manufacturer map is null, so the lookup
        // below returns null and the result is dropped.
        ScanRecordParser scanRecordParser = new ScanRecordParser(scanRecord.getBytes());
        byte[] scanRecordData = scanRecordParser.getManufacturerDataById(MANUFACTURER_ID);
        if (scanRecordData == null) {
            LogManager.w(LOG_TAG, "Null scanRecordData in ScanResult");
            return;
        }

        // Only IllegalArgumentException is caught; any other runtime exception from parsing leaves
        // this method.
        try {
            // The code reads an empty string as no match.
            String cidpu = AdvertisingInfo.getMatchingCidpu(scanRecordData, cidpuList);
            if (cidpu.isEmpty()) {
                LogManager.v(LOG_TAG, "No Matching cidpu");
                return;
            }

            LogManager.v(LOG_TAG, "Matching cidpu: " + cidpu);
            ScanInfo manufacturerData = AdvertisingInfo.parseManufacturerData(scanRecordData, cidpu);
            // The bond state is sampled now and frozen into the BleDevice.
            boolean isBonded = result.getDevice().getBondState() == BluetoothDevice.BOND_BONDED;
            BleDevice bleDevice =
                    new BleDevice(cidpu,
                            manufacturerData,
                            result.getDevice(),
                            result.getRssi(),
                            isBonded);
            // Example: RSSI -75 continues to the filters, while -90 or -95 is only logged.
            if (bleDevice.getRssi() > MIN_RSSI_DBM) {
                // The four tests are ORed, so a device in pairing mode or on the beacon list is
                // emitted even when the OEM filter rejects it, and with no filters configured
                // every parsed device goes out.
                if (!hasFilters() || passesFilter(bleDevice) || bleDevice.getManufacturerData().getMode().isPairing() || isBeaconListed(bleDevice)) {
                    // send device to subject only if no filter set or device pass filter
                    LogManager.v(LOG_TAG, "Device onNext: " + bleDevice);
                    devicesSubject.onNext(bleDevice);
                }
            } else {
                LogManager.w(LOG_TAG, "RSSI is too low: " + bleDevice.getRssi());
            }
        } catch (IllegalArgumentException e) {
            // Log and drop the BleDevice that throws an Exception
            LogManager.w(LOG_TAG, "Error while parsing advertisingData: " + e.getMessage());
        }
    }

    /**
     * Maps adapter broadcasts to connectivity events; it is registered in initialize and removed
     * in finalize(Context).
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra yields ERROR, and that, STATE_TURNING_ON and other states fall
                // to the default branch, emitting nothing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch(state) {
                    case BluetoothAdapter.STATE_ON:
                        LogManager.i(LOG_TAG, "New BLE State: ON");
                        connectivitySubject.onNext(BleConnectivityEvent.BLE_ENABLED);
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        LogManager.i(LOG_TAG, "New BLE State: OFF");
                        connectivitySubject.onNext(BleConnectivityEvent.BLE_DISABLED);
                        break;
                    // Both TURNING_OFF and OFF emit BLE_DISABLED, so subscribers can get it twice
                    // in a row when Bluetooth is switched off.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        LogManager.i(LOG_TAG, "New BLE State: OFF");
                        connectivitySubject.onNext(BleConnectivityEvent.BLE_DISABLED);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    private Disposable scanRestartSubscription;
    /**
     * A PublishSubject does not replay, so a subscriber sees only devices emitted after it
     * subscribes; this class never completes it.
     */
    private final PublishSubject<BleDevice> devicesSubject = PublishSubject.create();
    /**
     * Because nothing is replayed, the initial state pushed in initialize reaches only subscribers
     * that already exist, such as observeConnectivity.
     */
    private final PublishSubject<BleConnectivityEvent> connectivitySubject = PublishSubject.create();
    /**
     * Emits an error when the scan failed.
     */
    private final PublishSubject<InBlueComLib.Error> scanErrorSubject = PublishSubject.create();
    /**
     * Clears the CIDPU filter for the manufacturer data.
     */
    public void clearCidpuList() {
        // Swaps in a new list instead of clearing, so a list earlier passed to setScanFilter is
        // left untouched; afterwards hasFilters is false.
        cidpuList = new ArrayList<>();
    }

    /**
     * Disables the receiver for the intent broadcast.
     *
     * @param context Receive a context from Android System about the app context
     */
    public void finalize(Context context) {
        // Must follow initialize with the same context registration; Android throws
        // IllegalArgumentException for a receiver that is not registered. This overload is not the
        // garbage collector's finalize().
        context.unregisterReceiver(stateReceiver);
    }

    /**
     * Returns a Observable which emits BleDevice
     *
     * @return Observable which emits BleDevice
     */
    public Observable<BleDevice> getDevicesObservable() {
        // Exposed as Observable, so callers can subscribe but not push devices.
        return devicesSubject;
    }

    /**
     * Unlike getDevicesObservable, this returns the subject itself, so callers can also emit
     * connectivity events.
     */
    public PublishSubject<BleConnectivityEvent> getOnBleConnectivityEventPublishSubject() {
        return connectivitySubject;
    }


    /**
     * Builds one filter per advertisement format (0x02, 0x03, 0x04 as the first pattern byte), all
     * under MANUFACTURER_ID; Android reports a result that matches any filter in the list. The
     * filters are rebuilt on every start.
     */
    List<ScanFilter> buildScanFilters() {
        ScanFilter.Builder mScanFilterBuilder2 = new ScanFilter.Builder();
        mScanFilterBuilder2.setManufacturerData(MANUFACTURER_ID, type2Pattern(), type2Mask());

        ScanFilter.Builder mScanFilterBuilder3 = new ScanFilter.Builder();
        mScanFilterBuilder3.setManufacturerData(MANUFACTURER_ID, type3Pattern(), type3Mask());

        ScanFilter.Builder mScanFilterBuilder4 = new ScanFilter.Builder();
        // Format 4 reuses type3Mask, whose 17 bytes match type4Pattern's length;
        // ScanFilter.Builder throws IllegalArgumentException when mask and pattern lengths differ.
        mScanFilterBuilder4.setManufacturerData(MANUFACTURER_ID, type4Pattern(), type3Mask());

        List<ScanFilter> scanFilters = new ArrayList<>();
        scanFilters.add(mScanFilterBuilder2.build());
        scanFilters.add(mScanFilterBuilder3.build());
        scanFilters.add(mScanFilterBuilder4.build());
        return scanFilters;
    }

    /**
     * BLE scanning module initializer.
     *
     * @param context Receive a context from Android System about the app context
     */
    public void initialize(Context context) {
        LogManager.i(LOG_TAG, "BleScanning initializing...");
        this.context = context;
        // loadStats reads preferences through the context, so the assignment above must come
        // first.
        stats = loadStats();
        if (stats == null) {
            stats = new BleScanningStats();
        }

        // Get BluetoothAdapter
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = manager.getAdapter();
        // Subscribes before the first onNext below, so the initial state is logged.
        observeConnectivity();

        // Register for BT ON/OFF events
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(stateReceiver, filter);

        // Be sure to send the current state of BT manager when initialized because
        // otherwise we could miss the 'ON' state and it will be never be sent again
        connectivitySubject.onNext(bluetoothAdapter.isEnabled() ? BleConnectivityEvent.BLE_ENABLED : BleConnectivityEvent.BLE_DISABLED);
        LogManager.i(LOG_TAG, "BleScanning initialized");
    }

    public boolean isBleScanningEnabled() {
        return scanEnabled;
    }

    /**
     * Linear, case-sensitive scan; a null or empty list gives false.
     */
    private boolean isBeaconListed(BleDevice bleDevice) {
        boolean isBeaconListed = false;
        if (beaconAddressList != null && !beaconAddressList.isEmpty()) {
            for (int i = 0 ; i < beaconAddressList.size(); i++) {
                if (beaconAddressList.get(i).equals(bleDevice.getBleAddress())) {
                    isBeaconListed = true;
                    break;
                }
            }
        }
        return isBeaconListed;
    }

    /**
     * Five bytes, the same length as type2Pattern.
     */
    private byte[] type2Mask() {
        return new byte[]{
                0x00, 0x00,
                0x00, 0x00,
                0x00};
    }

    /**
     * Seventeen bytes, paired with both the format 3 and format 4 patterns.
     */
    private byte[] type3Mask() {
        return new byte[]{
                0x00,
                0x00, 0x00, 0x00,
                0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00};
    }

    private byte[] zeroMask() {
        return new byte[]{
                0x00,
                0x00, 0x00, 0x00,
                0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00};
    }

    /**
     * The format byte followed by four bytes.
     */
    private byte[] type2Pattern() {
        return new byte[]{
                0x02, // FORMAT
                0x00, 0x00, RESERVED_BYTE_2, RESERVED_BYTE_3,
        };
    }

    private byte[] type3Pattern() {
        return new byte[]{
                0x03, // FORMAT
                RESERVED_BYTE_1,
                RESERVED_BYTE_2, RESERVED_BYTE_3,
                0x00, 0x00,
                0x00, 0x00,
                0x00, 0x00,
                0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00
        };
    }

    private byte[] type4Pattern() {
        return new byte[]{
                0x04, // FORMAT
                RESERVED_BYTE_1,
                RESERVED_BYTE_2, RESERVED_BYTE_3,
                0x00, 0x00,
                0x00, 0x00,
                0x00, 0x00,
                0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00
        };
    }

    /**
     * A report delay of 0 delivers each match through onScanResult instead of batches; ALL_MATCHES
     * reports every matching advertisement.
     */
    private ScanSettings buildScanSettings() {
        ScanSettings.Builder mSettingsBuilder = new ScanSettings.Builder();
        mSettingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        mSettingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
        // 3 is the value of ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT.
        mSettingsBuilder.setNumOfMatches(3);
        mSettingsBuilder.setReportDelay(0);
        mSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        return mSettingsBuilder.build();
    }

    /**
     * Both parts are required: an OEM filter with an empty CIDPU list gives false, which makes
     * handleScanResult emit every device that got that far.
     */
    private boolean hasFilters() {
        return (!TextUtils.isEmpty(oemFilter) && cidpuList != null && !cidpuList.isEmpty());
    }

    /**
     * Protocol V2 devices pass before encryption is checked; other versions fail when their status
     * is encrypted and are otherwise judged by DeviceFiltering against oemFilter.
     */
    private boolean passesFilter(BleDevice device) {
        boolean passFilter;
        if (device.getManufacturerData().getVersion() == ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V2) {
            passFilter = true;
        } else {
            if (device.hasEncryptedStatus()) {
                passFilter = false;
            } else {
                passFilter = DeviceFiltering.checkDevice(oemFilter, device.getManufacturerData().getOemId());
            }
        }
        LogManager.v(LOG_TAG, "filterDevice(), device address: " + device.getBleAddress() +
                ", pass ? " + passFilter);
        return passFilter;
    }

    /**
     * Creates an observable that ticks at the configured restart interval.
     */
    private Observable<Long> createRestartInterval() {
        // The first tick comes after one full interval, then every 15 s, on RxJava's computation
        // scheduler by default.
        return Observable.interval(RESTART_INTERVAL_MS, RESTART_INTERVAL_MS, TimeUnit.MILLISECONDS);

    }

    /**
     * Indicates if the restart of the BLE scanning is needed
     * regarding to the last time it started.
     *
     * @return true if the last restart is older than 7 seconds ago
     */
    public boolean isRestartNeeded() {
        // Suppression wins over the history check.
        if (restartSuppressed) {
            return false;
        }

        boolean ret = true;
        boolean toTrigger = false;
        Calendar calendar = Calendar.getInstance();
        Date now = new Date();
        calendar.setTime(now);
        // Subtract 7 seconds from the current date
        calendar.add(Calendar.SECOND, -1 * 7);
        // Any stored restart later than now minus 7 s blocks a restart. Example: with restarts 20
        // s and 5 s ago, the 5 s one is after the cutoff and the method returns false; if the
        // newest were 10 s ago, it would return true.
        for (int i = 0; i < stats.getLastRestartDateList().size(); i++) {
            if (stats.getLastRestartDateList().get(i).after(calendar.getTime())) {
                toTrigger = true;
            }
        }
        if (toTrigger) {
            ret = false;
        }
        return ret;
    }
    private void observeConnectivity() {
        // Only logs events; nothing here acts on BLE_ENABLED or BLE_DISABLED.
        connectivitySubject.subscribe(new Observer<BleConnectivityEvent>() {
            @Override
            public void onSubscribe(Disposable disposable) {
            }

            @Override
            public void onNext(BleConnectivityEvent connectivityEvent) {
                LogManager.d(LOG_TAG, "BLE connectivity event: " + connectivityEvent + "(scan enabled: " + scanEnabled + ")");
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(LOG_TAG, "BLE connectivity error: " + e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }
    /**
     * Restart the internal BLE scanning regarding to its status at a given time.
     */
    public void restartScanning() {
        // Stops and starts through the public methods, which also replaces the restart timer, but
        // only when isRestartNeeded allows it.
        LogManager.i(LOG_TAG, "restart scanning");
        if (!isRestartNeeded()) {
            LogManager.w(LOG_TAG, "Restarting BLE scanning is not needed.");
            return;
        }
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            LogManager.d(LOG_TAG, "Restarting BLE scanning (force)");
            stopScanning();
            // This start records a new restart date and re-creates the timer, so the next tick
            // comes 15 s from now.
            startScanning();
        } else {
            LogManager.w(LOG_TAG, "Restarting BLE scanning (force) failed: Not enabled");
        }
        // Set even when the adapter was off and nothing restarted.
        scanEnabled = true;
    }
    /**
     * Starts repeating the task at a specific interval to restart the BLE scanning.
     */
    private void startRestartTimer() {
        // Stop subscription if any
        cancelRestartTimer();

        // Create and start subscription
        scanRestartSubscription = createRestartInterval()
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long tick) {
                        // An adapter found off skips only this tick; the timer keeps running.
                        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                            LogManager.w(LOG_TAG, "Restarting BLE scanning failed: Not enabled");
                        } else {
                            if (isRestartNeeded()) {
                            LogManager.v(LOG_TAG, "Restarting BLE scanning");
                                // Uses updateScanning directly, so the timer subscription is kept;
                                // the new start adds a date that blocks restarts for the next 7 s.
                                updateScanning(false);
                                updateScanning(true);
                            } else {
                                LogManager.v(LOG_TAG, "Restarting BLE scanning is not needed");
                            }
                        }
                    }
                });
    }
    /**
     * Observable for error when scan failed.
     *
     * @return Observable<InBlueComLib.Error>
     */
    public Observable<InBlueComLib.Error> scanBleScanErrorObserver() {
        // Errors reach this subject only through the delayed runnable in onScanFailed.
        return scanErrorSubject;
    }

    /**
     * Stop the previous timer to restart the BLE scanning.
     */
    private void cancelRestartTimer() {
        // Nulled after dispose, so a second call does nothing.
        if (scanRestartSubscription != null) {
            scanRestartSubscription.dispose();
            scanRestartSubscription = null;
        }
    }
    public void setScanBeaconFilter(ArrayList<String> beaconList) {
        if (beaconList != null && !beaconList.isEmpty()) {
            // Null or empty input is ignored, so this cannot empty the list; the caller's list
            // itself is stored.
            beaconAddressList = beaconList;
        }
    }
    /**
     * Starts or stops the system scan; the start path also records and saves the restart time that
     * isRestartNeeded reads.
     */
    private void updateScanning(boolean isScanning) {
        if (isThresholdReached()) {
            LogManager.w(LOG_TAG, "Number max of restart is reached");
            return;
        }
        if (bluetoothLeScanner == null) {
            // Cached after the first non-null value; getBluetoothLeScanner returns null while
            // Bluetooth is off, so a later call tries again.
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        if (bluetoothLeScanner == null) {
            LogManager.e(LOG_TAG, "Can't get BluetoothLeScanner");
            return;
        }
        if (isScanning) {
            // The date is appended and saved before startScan, so it counts toward isRestartNeeded
            // even if the scan then fails.
            stats.getLastRestartDateList().add(new Date());
            // persist the restart history
            saveStats(stats);
            bluetoothLeScanner.startScan(buildScanFilters(), buildScanSettings(), scanCallback);
        } else {
            bluetoothLeScanner.stopScan(scanCallback);
            // After stopScan, flushPendingScanResults hands any results still held by the
            // controller to the callback.
            bluetoothLeScanner.flushPendingScanResults(scanCallback);
        }
    }
    /**
     * An empty oemFilter or a null or empty cidpuList keeps the previous value instead of clearing
     * it.
     */
    public void setScanFilter(String oemFilter, ArrayList<String> cidpuList) {
        if (!TextUtils.isEmpty(oemFilter)) {
            this.oemFilter = oemFilter;
        }
        if (cidpuList != null && !cidpuList.isEmpty()) {
            this.cidpuList = cidpuList;
        }
    }
    public void startScanning() {
        startScanning(false);
    }
    /**
     * force clears restartSuppressed; with the adapter off, no scan or timer starts, yet
     * scanEnabled still becomes true.
     */
    public void startScanning(boolean force) {
        if (force) {
            restartSuppressed = false;
        }
        LogManager.i(LOG_TAG, "Start scanning");
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            LogManager.w(LOG_TAG, "Start scanning has failed => scan is not enabled");
        } else {
            updateScanning(true);
            startRestartTimer();
        }
        scanEnabled = true;
    }
    public void stopScanning() {
        stopScanning(false);
    }
    /**
     * force suppresses later restarts; the timer is cancelled and scanEnabled cleared even when
     * the adapter is off.
     */
    public void stopScanning(boolean force) {
        if (force) {
            restartSuppressed = true;
        }
        LogManager.i(LOG_TAG, "Stop scanning");

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            LogManager.w(LOG_TAG, "Scanning cannot stop: not enabled");
        } else {
            updateScanning(false);
        }
        cancelRestartTimer();
        scanEnabled = false;
    }
    /**
     * Returns null when nothing is stored or parsing fails; initialize then substitutes an empty
     * BleScanningStats.
     */
    private synchronized BleScanningStats loadStats() {
        SharedPreferences settings = context.getSharedPreferences(
                JALLAZO_COM_SDK_PREFERENCES_FILE_NAME,
                Context.MODE_PRIVATE);

        String json = settings.getString(STATS_PREFERENCE_KEY, null);
        LogManager.v(LOG_TAG, "Persisted bleScanningStats: " + json);
        // Rewritten before Gson runs, so data stored under the older key still fills
        // lastRestartDate.
        json = migrateLegacyKey(json);
        BleScanningStats stats = null;
        if (json != null) {
            Gson gson = new Gson();
            try {
                stats = gson.fromJson(json, BleScanningStats.class);
                LogManager.v(LOG_TAG, "Deserialized bleScanningStats: " + stats.toString());
            } catch (Exception e) {
                LogManager.e(LOG_TAG, "Deserialization of bleScanningStats failed", e);
            }
        }
        return stats;
    }
    /**
     * apply() commits to memory at once and writes to disk asynchronously.
     */
    private synchronized void saveStats(BleScanningStats stats) {
        Gson gson = new Gson();
        String json = gson.toJson(stats);
        SharedPreferences settings = context.getSharedPreferences(
                JALLAZO_COM_SDK_PREFERENCES_FILE_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(STATS_PREFERENCE_KEY, json);
        editor.apply();
    }

    /**
     * Serialized with Gson by field name, so renaming lastRestartDate would orphan stored
     * histories.
     */
    public static class BleScanningStats {

        private CopyOnWriteArrayList<Date> lastRestartDate;

        public BleScanningStats() {
            lastRestartDate = new CopyOnWriteArrayList<>();
        }

        public CopyOnWriteArrayList<Date> getLastRestartDateList() {
            // Gson can leave the field null, so the list is created on first access.
            if (lastRestartDate == null) {
                lastRestartDate = new CopyOnWriteArrayList<>();
            }
            return lastRestartDate;
        }

        @Override
        public String toString() {
            return "lastRestartDate: " + (lastRestartDate == null ? "null" : lastRestartDate.toString());
        }
    }
    /**
     * Example: {"b":[...]} becomes {"lastRestartDate":[...]}; every quoted "b" in the string is
     * replaced, and null stays null.
     */
    private String migrateLegacyKey(String json) {
        if (json == null) {
            return null;
        }
        return json.replace("\"b\"", "\"lastRestartDate\"");
    }

}
