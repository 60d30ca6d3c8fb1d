/*
 * Tracks the trusted app held by InBlueLib as one shared instance and turns the library's state
 * changes into listener callbacks. onInblueStateChanged maps each InBlueLib.State to State,
 * advances install progress, schedules a PIN setup, and on TA_ERROR calls retryInstallation, which
 * reinitializes through MIBManager up to three times before clearing the TA and reporting FAILED
 * via notifyInstallationEnded. On the first READY it marks the TA installed, then later either
 * requests awaited keys or runs updateTA, whose in-progress flag ends via closeUpdateTA or a
 * timeout. classifyKeys sorts server keys against phone vehicles into the lists that getKeys
 * returns.
 */
package com.obvobex.sdk;

import android.content.Context;

import com.jallazo.inblue.sdk.InBlueLib;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles Trusted App relative things,
 * InitializeTa, InstallTa ...
 */
public class MIBTa {

    // list of Key states supported by the MIB SDK
    public enum KeyCategory {
        /**
         * RECEIVED holds keys already on the phone, AWAITED holds active keys with no matching
         * vehicle yet, and PLANNED holds active keys whose vehicle is present but whose key hash
         * differs; see classifyKeys.
         */
        RECEIVED,
        PLANNED,
        AWAITED
    }

    /**
     * RETRY is sent after each reinitialization attempt and leaves the retry counters untouched;
     * every other value ends the install cycle in notifyInstallationEnded.
     */
    public enum InstallationStatus {
        FAILED,
        SUCCESS,
        NO_KEY_TO_PROCESS,
        RETRY
    }

    /**
     * Of these values, this class itself only reports KEY_REQUEST_FAIL and REQUEST_ENDED, from
     * notifyInstallationEnded; the others are produced by the manager's key refresh logic.
     */
    public enum KeyRetryStatus {
        TRY_TO_REQUEST_AWAITED_KEYS,
        NO_AWAITING_KEY,
        NO_KEY_RECEIVED_TIME_OUT,
        KEY_REQUEST_FAIL,
        WAIT_FOR_OTHER_KEYS,
        NO_NETWORK,
        REQUEST_ENDED
    }

    /**
     * Created lazily by getInstance and dropped by releaseInstance, so fields below live as long
     * as one SDK session.
     */
    private static MIBTa instance = null;

    // previous and current TA states
    private State previousState;
    /**
     * previousState lets onInblueStateChanged ignore a repeated READY and detect the
     * PIN_CODE_NOT_SET to READY transition that means an install just completed.
     */
    private State currentState;

    /**
     * Mirrors InBlueLib.State one to one through toMIBState; UNKNOWN is used for any library state
     * not listed in that switch.
     */
    public enum State {
        INITIALIZING,
        NOT_INITIALIZED,
        PIN_CODE_NOT_SET,
        PIN_CODE_BLOCKED,
        PUK_CODE_BLOCKED,
        READY,
        TA_NOT_DEPLOYED,
        TA_READY_FOR_INSTALLATION,
        TA_INSTALLING,
        TA_FINALIZING,
        TA_PERSONALIZING,
        TA_UPDATING,
        TA_ERROR,
        UNKNOWN
    }

    /**
     * Percentage reported to onTAInstalling; increaseProgress keeps it at or below 100.
     */
    private int installProgress;

    /**
     * Counts reinitialization attempts in retryInstallation; reset to zero when
     * notifyInstallationEnded gets a status other than RETRY.
     */
    private int initTryCount;
    /**
     * Checked before the increment, so attempts are made at counts 0, 1 and 2, and the fourth
     * failure stops retrying.
     */
    private final int maxInitTries = 3;

    /**
     * Default value handed out by getTimeout until setTimeout changes it.
     */
    private int timeout = 30000;
    private boolean installNotified;

    /**
     * True between TA_INSTALLING and the end of the install (TA_NOT_DEPLOYED, TA_ERROR, READY, or
     * a non-RETRY notification); forceInstallTA refuses to act while it is set.
     */
    private boolean installing;
    /**
     * Once true, retryInstallation returns at once; installTA clears it via resetInstallParams
     * before starting a new cycle.
     */
    private boolean retryFinished;

    /**
     * Last key list passed to classifyKeys, kept so a later call with null keys can reclassify
     * against a new vehicle table.
     */
    private ArrayList<MIBKey> lastRequestedKeys;
    /**
     * Stays null until classifyKeys has run with keys; while null, getKeys derives RECEIVED from
     * the manager's vehicles.
     */
    private Hashtable<KeyCategory, ArrayList<MIBKey>> keysByCategory;

    // Set to true when TA is installed.
    private boolean taInstalled;

    /**
     * Cleared whenever a TA-ready or installation-ended notification is sent, and set back only by
     * resetInstallParams when the manager reports no installed TA.
     */
    private boolean enabled = true;

    /**
     * Kept so a newer PIN_CODE_NOT_SET state cancels a still-pending PIN setup instead of
     * scheduling a second one.
     */
    private DelayedAction pinCodeTask;

    /**
     * Guards updateTA against overlapping refreshes; set by startUpdateTA and cleared by
     * closeUpdateTA or the timeout task.
     */
    private boolean updateInProgress = false;
    private DelayedAction updateTimeoutTask = null;
    /**
     * Delay passed to DelayedAction after which an unfinished update is treated as ended.
     */
    private static final int UPDATE_TIMEOUT = 30000;

    private MIBTa() {
        // The constructor is private; all access goes through getInstance.
        MIBLog.logEnter("MIBTa");
        // initial state is set to "not initialized"
        previousState = currentState = State.NOT_INITIALIZED;
    }

    // singleton is protected by synchronized in static method getInstance
    static synchronized MIBTa getInstance() {
        // Synchronized, so concurrent first calls still build only one instance.
        if (null == instance) {
            instance = new MIBTa();
        }

        return instance;
    }

    void setTimeout(int timeout) {
        MIBLog.logEnter("MIBTa");
        this.timeout = timeout;
    }

    int getTimeout() {
        return timeout;
    }

    /**
     * True only when the AWAITED list is non-empty; before classifyKeys has run, getKeys returns
     * an empty AWAITED list, so this is false.
     */
    boolean hasAwaitedKeys() {
        MIBLog.logEnter("MIBTa");
        boolean awaitedkeys = false;
        ArrayList<MIBKey> awaiting = getKeys(KeyCategory.AWAITED);
        if (null != awaiting) {
            if (awaiting.size() > 0) {
                awaitedkeys = true;
            }
        }
        return awaitedkeys;
    }

    boolean isTAInstalled() {
        return taInstalled;
    }

    boolean isRetryFinished() {
        return retryFinished;
    }

    boolean isInstalling() {
        return installing;
    }

    boolean isEnabled() {
        return enabled;
    }

    /**
     * Disables the instance before calling the listener; an exception thrown by client code is
     * logged and not propagated.
     */
    void notifyTAReady() {
        setEnabled(false);

        MIBListener listener = MIBManager.getInstance().getListener();
        if (listener != null) {
            MIBListener.logOnTAReady();
            try {
                listener.onTAReady();
            } catch (Exception e) {
                MIBLog.error("MIBTa", "Client code exception", e);
            }
        }
    }

    // Reset install process parameters
    void resetInstallParams() {
        // Used before every install attempt so retryInstallation's finished guard and the
        // installing flag start clean.
        MIBLog.logEnter("MIBTa");
        MIBLog.debug("MIBTa", "Reset ta installation params");
        // Re-enables only when the manager says no TA is installed, so an installed TA stays
        // disabled after a reset.
        if (!MIBManager.getInstance().isTAInstalled()) {
            this.setEnabled(true);
        }

        this.installing = false;
        this.unsetInstallRetryFinished();
    }

    void setInstallRetryFinished() {
        MIBLog.logEnter("MIBTa");
        MIBLog.debug("MIBTa", "setIsTaInstallRetryFinished");
        this.retryFinished = true;
    }

    // Install Trusted App
    void installTA() {
        MIBLog.logEnter("MIBTa");
        MIBLog.info("MIBTa", "Try to install TA ....");
        // Nothing is reset when the TA is already installed, so an existing installation is never
        // restarted here.
        if (taInstalled) {
            MIBLog.info("MIBTa", "TA already installed, nothing to do");
            return;
        }
        resetInstallParams();
        // With no error, retryInstallation always retries unless the attempt counter already
        // reached maxInitTries, so this starts by reinitializing the TA.
        retryInstallation(null);
    }

    void unsetInstallRetryFinished() {
        MIBLog.logEnter("MIBTa");
        MIBLog.debug("MIBTa", "unsetIsTaInstallRetryFinished");
        this.retryFinished = false;
    }

    /**
     * Returns true only when a refresh was actually started; each refusal (SDK not initialized, TA
     * not installed, update already running, no network, library missing) returns false without
     * starting anything.
     */
    boolean updateTA() {

        final MIBManager mibManager = MIBManager.getInstance();

        MIBLog.debug("MIBTa", "update TA is called");

        if (!mibManager.isInitialized()) {
            MIBLog.error("MIBTa", "Cannot update TA => the MIB SDK is not initialized ");
            return false;
        }

        if (!isTAInstalled()) {
            MIBLog.error("MIBTa", "Cannot update TA => the TA is not ready.");
            return false;
        }

        if (updateInProgress) {
            MIBLog.debug("MIBTa", "Update TA already processing => ignore this one.");
            return false;
        }

        // refresh vehicle list only if network is available
        if (MIBHelpers.isNetworkAvailable(MIBManager.getInstance().getContext())) {

            MIBLog.info("MIBTa", "Network available => continue update TA");

            // A missing InBlueLib returns false without setting updateInProgress. The update is
            // marked as started before the refresh: its end comes on the lib's callback thread.
            if (MIBManager.isInblueLibReady()) {
                startUpdateTA();
                MIBManager.getInBlueLib().refreshVirtualKeys();
            } else {
                MIBLog.error("MIBTa", "Cannot update TA => inblueLib instance is null.");
                return false;
            }

            return true;
        }
        else {
            MIBLog.info("MIBTa", "Network not available => do not try to update TA");
            return false;
        }
    }

    /**
     * Ends an update early and cancels its timeout so that task cannot later clear the flag of a
     * following update.
     */
    void closeUpdateTA() {
        if (updateInProgress) {
            MIBLog.info("MIBTa", "Update TA is closed");
            updateInProgress = false;
            if (updateTimeoutTask != null) {
                updateTimeoutTask.cancel();
                updateTimeoutTask = null;
            }
        }
    }

    /**
     * Does nothing while an update is already marked as running, so a second start neither resets
     * the timeout nor schedules another one.
     */
    void startUpdateTA() {
        if (!updateInProgress) {
            MIBLog.info("MIBTa", "Update TA is started...");
            updateInProgress = true;

            // Cancels any leftover timeout task before scheduling a new one, so only one timeout
            // is pending at a time.
            if (updateTimeoutTask != null) {
                updateTimeoutTask.cancel();
            }

            updateTimeoutTask = new DelayedAction(new Runnable() {
                @Override
                public void run() {
                    // If neither closeUpdateTA nor a new start cancelled this task, it clears the
                    // flag so the next updateTA can proceed.
                    updateInProgress = false;
                    updateTimeoutTask = null;
                    MIBLog.error("MIBTa", "Update TA has timed out.");
                }
            }, UPDATE_TIMEOUT);
        }
    }

    /**
     * Reset instance
     */
    static void releaseInstance() {
        // The next getInstance call builds a fresh instance with NOT_INITIALIZED states and zeroed
        // counters.
        instance = null;
    }

    /**
     * Marks the TA installed without touching states or progress, then sends the ready
     * notification.
     */
    void markInstalled() {
        this.taInstalled = true;
        this.notifyTAReady();
    }

    void setEnabled(boolean value) {
        this.enabled = value;
    }

    // Increase installation counter and notify client code about installation progress.
    private void increaseProgress(int value) {
        // Large steps are damped near the end so progress keeps moving without jumping to 100.
        MIBLog.logEnter("MIBTa");

        // Example: at 85 a step of 10 gives 95, above 90, so progress only rises to 86; at 20 a
        // step of 10 gives 30 and is taken whole.
        int newValue = value + this.installProgress;
        if (newValue > 90) {
            ++this.installProgress;
        } else {
            this.installProgress = newValue;
        }

        // Only reachable through the one-by-one branch after many steps, but keeps the reported
        // value within a percentage.
        if (this.installProgress > 100) {
            this.installProgress = 100;
        }
        this.notifyTAInstalling(this.installProgress);
    }

    // Classify keys and classificated keys storage into the MIBTa object
    void classifyKeys(MIBVehicleTable allVehicles, ArrayList<MIBKey> keys) {
        // Example: API keys A (on the phone, same hash), B (active, no vehicle), C (active,
        // vehicle present, other hash) and phone vehicle D absent from the API give RECEIVED A
        // plus the phone keys of C and D, AWAITED B, PLANNED C.
        MIBLog.logEnter("MIBTa");

        // Works on a copy made by the copy constructor, so the caller's table is not modified by
        // the classification.
        MIBVehicleTable tmpVehicles = new MIBVehicleTable(allVehicles);

        if (keys != null) {
            // A null keys argument reuses the previous API list, so only the vehicle side changes
            // between calls.
            lastRequestedKeys = keys;
        }
        if (lastRequestedKeys == null) {
            MIBLog.debug("MIBTa", "classifyKeys -> no _lastRequestedKeys, the api call to get key statuses hasn't been received.");
            return;
        }
        // All three lists are rebuilt on every call, so earlier results never leak into a new
        // classification.
        keysByCategory = new Hashtable<>();
        keysByCategory.put(KeyCategory.RECEIVED, new ArrayList<MIBKey>());
        keysByCategory.put(KeyCategory.AWAITED, new ArrayList<MIBKey>());
        keysByCategory.put(KeyCategory.PLANNED, new ArrayList<MIBKey>());

        Date currentDate = new Date();
        String keyCidpu;

        for (int i = 0; i < lastRequestedKeys.size(); i++) {
            MIBKey apiKey = lastRequestedKeys.get(i);
            keyCidpu = apiKey.getTransceiverID();
            // The transceiver ID is looked up directly as a table key; a key counts as received
            // only if that vehicle exists and both key hashes match.
            if (tmpVehicles.containsKey(keyCidpu)) {
                // Key received -> check if equal.
                String apiKeyHash = MIBKey.computeHash(apiKey);
                MIBVehicle v =tmpVehicles.get(keyCidpu);
                if (v != null && apiKeyHash.equals(MIBKey.computeHash(v.getMibKey()))) {
                    keysByCategory.get(KeyCategory.RECEIVED).add(apiKey);
                    continue;
                }
            }
            // Keys without an API vehicle ID, already past their end date, or not ACTIVE fall into
            // no category and are dropped.
            if ( (apiKey.getApiVehicleId() != null) &&
                 (apiKey.getEndDate().compareTo(currentDate) >= 0) &&
                 (apiKey.getStatus() == MIBKey.Status.ACTIVE) ) {

                // No vehicle with this transceiver ID means the key has not reached the phone yet;
                // a vehicle with a different key hash means a replacement key is planned.
                if (MIBVehicle.findByTransceiverId(tmpVehicles, apiKey.getTransceiverID()) == null)
                    keysByCategory.get(KeyCategory.AWAITED).add(apiKey);
                else
                    keysByCategory.get(KeyCategory.PLANNED).add(apiKey);
            }
        }
        // Check if there are some keys on the mobile that are not in the api key list.
        ArrayList<MIBKey> vehicleKeyNotFoundOnAPI = new ArrayList<>();

        // Any phone vehicle whose key hash matches no RECEIVED key is still listed as received,
        // tagged with a marker ID so it can be told apart from server keys.
        for (MIBVehicle v : tmpVehicles.getValues()) {
            boolean found = false;
            for (MIBKey key : keysByCategory.get(KeyCategory.RECEIVED)) {
                if (MIBKey.computeHash(v.getMibKey()).equals(MIBKey.computeHash(key))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                vehicleKeyNotFoundOnAPI.add(v.getMibKey());
            }
        }
        for (MIBKey key : vehicleKeyNotFoundOnAPI) {
            key.setId("not_found_on_mib_server");
            key.setApiVehicleId("not_found_on_mib_server");
            keysByCategory.get(KeyCategory.RECEIVED).add(key);
        }
    }

    /**
     * Delete files and clear informations to uninstall the TA
     * @param context Application's context.
     */
    void uninstallTa(Context context) {

        // Local files are deleted before the library uninstall, and taInstalled is cleared even if
        // the library call fails.
        MIBLog.logEnter("MIBTa");

        MIBLog.debug("MIBTa", "uninstall Ta");
        this.clearInblueData(context);
        try {
            InBlueLib.uninstallTa(context);
        } catch (Exception e) {
            MIBLog.error("MIBTa", "Fails to delete secure storage", e);
        }
        this.taInstalled = false;
    }

    // Transfer InBlueLib state into TrustedApp state
    State toMIBState(InBlueLib.State sdkState) {

        // Pure name-for-name mapping; only the default branch adds behaviour, by logging and
        // returning UNKNOWN.
        MIBLog.debug("MIBTa", "Current inblue lib state: " + sdkState.name());

        switch (sdkState){
            case NOT_INITIALIZED:
                return State.NOT_INITIALIZED;
            case INITIALIZING:
                return State.INITIALIZING;
            case TA_NOT_DEPLOYED:
                return State.TA_NOT_DEPLOYED;
            case TA_UPDATING:
                return State.TA_UPDATING;
            case READY:
                return State.READY;
            case PIN_CODE_NOT_SET:
                return State.PIN_CODE_NOT_SET;
            case PIN_CODE_BLOCKED:
                return State.PIN_CODE_BLOCKED;
            case TA_INSTALLING:
                return State.TA_INSTALLING;
            case PUK_CODE_BLOCKED:
                return State.PUK_CODE_BLOCKED;
            case TA_READY_FOR_INSTALLATION:
                return State.TA_READY_FOR_INSTALLATION;
            case TA_FINALIZING:
                return State.TA_FINALIZING;
            case TA_PERSONALIZING:
                return State.TA_PERSONALIZING;
            case TA_ERROR:
                return State.TA_ERROR;
            default:
                MIBLog.error("MIBTa", "unknown inblue lib state: " + sdkState.name());
                return State.UNKNOWN;
        }
    }

    /**
     * Update the identification data, that will be used by InBlue lib for installing the TA, with the data present in the result parameter.
     *
     * @param result result JSON object containing SDK data and keys of the last initializeApp, can be null if not initialized
     *
     * @return identification data (updated), or null if the result has no sdkData
     * @throws MIBException generic exception
     */
    private JSONObject updateIdentificationData(JSONObject result) throws MIBException {
        // Returns the library's identification data unchanged when result is null, null when
        // result has no sdkData (forceInstallTA turns that into NO_KEY_TO_PROCESS), and otherwise
        // the data with its token replaced by sdkData.token.
        MIBLog.logEnter("MIBTa");

        MIBLog.info("MIBTa", "Update the identification data  with response data of the last initialize call");

        // Fails with MIB_SDK_NOT_INITIALIZED before any JSON work when the library is not
        // available.
        if (!MIBManager.isInblueLibReady()) {
            throw new MIBException(MIBError.Name.MIB_SDK_NOT_INITIALIZED);
        }
        InBlueLib lib = MIBManager.getInBlueLib();
        try {
            JSONObject identificationData = new JSONObject(lib.getIdentificationData());
            if (result == null) {
                MIBLog.debug("MIBTa", "No app initialized performed, nothing to update");
                return identificationData;
            }
            if (!result.has("sdkData")) {
                MIBLog.info("MIBTa", "No sdkData => no key to process");
                return null;
            }

            String sdkUserToken = result.getJSONObject("sdkData").getString("token");

            // An empty or null token is rejected, since installing with it cannot succeed.
            if (MIBHelpers.isNullOrEmpty(sdkUserToken)) {
                throw new MIBException(MIBError.Name.INBLUE_SDK_TOKEN_EMPTY);
            }

            identificationData.put("token", sdkUserToken);

            return identificationData;
        }
        catch (JSONException ex)
        {
        	// Any JSON failure, from parsing the library data to a missing token field, surfaces
        	// as JSON_PARSE_ERROR.
        	throw new MIBException(MIBError.Name.JSON_PARSE_ERROR, ex);
        }
    }

    // get keys for a certain category
    ArrayList<MIBKey> getKeys(KeyCategory cat) {
        // After classifyKeys this returns the stored list itself, so callers see and share the
        // same instance.
        if (null != keysByCategory) {
            return keysByCategory.get(cat);
        }
        else {
            ArrayList<MIBKey> keys = new ArrayList<>();

            final MIBManager mibManager = MIBManager.getInstance();

            // Before classification only RECEIVED has content, built from every vehicle the
            // manager knows; AWAITED and PLANNED are empty.
            switch (cat) {
                case AWAITED:
                    break;

                case PLANNED:
                    break;

                case RECEIVED:
                    MIBVehicleTable tmpCars = mibManager.getAllVehicles();
                    for (MIBVehicle vaRef : tmpCars.getValues()) {
                        keys.add(vaRef.getMibKey());
                    }
                    break;
            }

            return keys;
        }
    }

    private void retryInstallation(Throwable t) {
        MIBLog.logEnter("MIBTa");

        // A finished cycle absorbs further errors, so a later TA_ERROR cannot restart
        // reinitialization on its own.
        if (isRetryFinished()) {
            MIBLog.info("MIBTa", "Do not retry user initialization, max has been reached.");
            return;
        }

        MIBException exception = null;
        boolean retry = true;

        if (null != t) {
            // Check network error and set retry to false if there is one
            exception = toMIBException(t);
            // A network error stops retrying; other mapped errors, including TA_CORRUPTED, leave
            // retry on.
            retry = !(MIBError.Name.INBLUE_NETWORK_CNX_ERROR == exception.getName());
        }

        // Stop trying if tries occurred the maximum allowed value
        if (this.initTryCount >= maxInitTries) {
            MIBLog.info("MIBTa", "User initialisation tries max count reached or ta corruption suspicion");
            retry = false;
        }

        ++this.initTryCount;

        if (retry) {
            try {
                // A successful reinitialization reports RETRY, which keeps the counter so the
                // limit still applies to the next error.
                MIBManager.getInstance().reinitializeTA();
                notifyInstallationEnded(InstallationStatus.RETRY, null);
            } catch (Exception e) {
                // Too bad, another critical error occurred.
                // Forget this SDK and report it clearly.
                this.setInstallRetryFinished();
                // The exception passed on is the one mapped from the triggering error, or null
                // when there was none.
                notifyInstallationEnded(InstallationStatus.FAILED, exception);
            }
        } else {

            // Here it means that the ta has unrecoverable issue,
            // so clear the secure storage.
            try {
                // Failing to clear the storage is only logged; the cycle still ends as FAILED.
                MIBManager.getInstance().clearTa();
            } catch (Exception exce) {
                // The secure storage cannot be cleared...
                MIBLog.error("MIBTa", "Cannot clear the secure storage", exce);
            }
            this.setInstallRetryFinished();
            notifyInstallationEnded(InstallationStatus.FAILED, exception);
        }
    }

    // Delete one file
    private void deleteStorageFile(final String dataDirPath, final String filename) {
        MIBLog.logEnter("MIBTa");

        MIBHelpers.deletePath(dataDirPath, filename);
    }

    // Delete data storage files in various directories
    private void clearInblueData(final Context appContext) {
        MIBLog.logEnter("MIBTa");

        String dataDirPath = MIBHelpers.getDataDirPath(appContext);

        MIBLog.debug("MIBTa","clear all inblue data");

        // Removes the library's database and journal, its tee and level files, and its shared
        // preferences, all under the app data directory.
        deleteStorageFile(dataDirPath, "/databases/__TD_StorageDb");
        deleteStorageFile(dataDirPath, "/databases/__TD_StorageDb-journal");
        deleteStorageFile(dataDirPath, "/files/tee");
        deleteStorageFile(dataDirPath, "/files/__TD_Level3");
        deleteStorageFile(dataDirPath, "/shared_prefs/SpFile.xml");
    }

    private void notifyTAInstalling(int progress) {

        MIBLog.logEnter("MIBTa");

        // Without a listener progress is computed but not reported; client exceptions are logged
        // and swallowed.
        MIBListener listener = MIBManager.getInstance().getListener();

        if (listener != null) {
            MIBListener.logOnTAInstalling(progress);
            try {
                listener.onTAInstalling(progress);
            } catch (Exception e) {
                MIBLog.error("MIBTa", "Client code exception", e);
            }
        }
    }

    void forceInstallTA(JSONObject result) throws MIBException {
        MIBLog.logEnter("MIBTa");

        MIBLog.info("MIBTa", "Force TA installation");

        // An installed or installing TA makes this a no-op, so a forced install never interrupts a
        // running one.
        if (this.taInstalled || this.installing) {
            MIBLog.info("MIBTa", "TA is already installed or is installing => ignore force install TA");
        }
        else {
            JSONObject identificationData = updateIdentificationData(result);
            if (identificationData == null) {
                notifyInstallationEnded(InstallationStatus.NO_KEY_TO_PROCESS, null);
                return;
            }

            if (MIBManager.isInblueLibReady()) {
                // Handing the updated identification data to the library is the only action taken
                // here; if the library became unavailable after the earlier check, nothing is set.
                MIBManager.getInBlueLib().setIdentificationData(identificationData.toString());
            }
        }
    }

    // Maps InBlueLib error names and exception class names to MIB errors
    private MIBException toMIBException(Throwable t) {

        // A null error maps to TA_CORRUPTED, the same as any unrecognised one.
        if (t == null) {
            return new MIBException(MIBError.Name.TA_CORRUPTED);
        }

        String errorName;
        // Library errors are matched by their error enum name and other throwables by simple class
        // name; e.g. a ConnectException or NETWORK_TIME_OUT yields INBLUE_NETWORK_CNX_ERROR, and
        // an IBApiException yields INBLUE_SERVER_ERROR.
        if (t instanceof InBlueLib.IBException) {
            InBlueLib.IBException e = (InBlueLib.IBException)t;
            errorName = e.getInblueError().name();
        }
        else {
            errorName = t.getClass().getSimpleName();
        }

        if ("UnknownHostException".equals(errorName)){
            return new MIBException(MIBError.Name.INBLUE_NETWORK_CNX_ERROR);
        }
        else if ("SocketException".equals(errorName)){
            return new MIBException(MIBError.Name.INBLUE_NETWORK_CNX_ERROR);
        }
        else if ("ConnectException".equals(errorName)){
            return new MIBException(MIBError.Name.INBLUE_NETWORK_CNX_ERROR);
        }
        else if ("IBApiException".equals(errorName)){
            return new MIBException(MIBError.Name.INBLUE_SERVER_ERROR);
        }
        else if ("NETWORK_TIME_OUT".equals(errorName)){
            return new MIBException(MIBError.Name.INBLUE_NETWORK_CNX_ERROR);
        }
        else {
            return new MIBException(MIBError.Name.TA_CORRUPTED);
        }
    }

    // notify client code that installation has ended
    void notifyInstallationEnded(InstallationStatus status, MIBException exception) {

        MIBLog.logEnter("MIBTa");

        final MIBManager mibManager = MIBManager.getInstance();

        MIBListener listener = mibManager.getListener();

        // Only a final status resets the cycle: counters and installing flag are cleared, and a
        // running key refresh is told FAILED as KEY_REQUEST_FAIL or NO_KEY_TO_PROCESS as
        // REQUEST_ENDED; SUCCESS reaching here is logged as unexpected.
        if (status != InstallationStatus.RETRY) {
            installNotified = false;
            this.initTryCount = 0;
            this.installing = false;
            if (mibManager.isRefreshKeysRunning()) {
                if (status == InstallationStatus.FAILED) {
                    mibManager.handleRefreshKeysStatus(KeyRetryStatus.KEY_REQUEST_FAIL, exception);
                }
                else if (status == InstallationStatus.NO_KEY_TO_PROCESS) {
                    mibManager.handleRefreshKeysStatus(KeyRetryStatus.REQUEST_ENDED, null);
                }
                else {
                    MIBLog.error("MIBTa", "In notifyInstallationFailed, unexpected installationStatus value: " + status);
                }

            }
            // The refresh-running flag is cleared on every final status, whether or not a refresh
            // was running.
            mibManager.clearRefreshKeysRunning();
        }

        // Every call, including RETRY, disables the instance before informing the listener.
        setEnabled(false);
        if (listener != null) {
            MIBListener.logOnTAInstallationEnded(status, exception);
            try {
                listener.onTAInstallationEnded(status, exception);
            } catch (Exception e) {
                MIBLog.error("MIBTa", "Client code exception", e);
            }
        }
    }

    void onInblueStateChanged(final InBlueLib.State sdkState) {

        MIBLog.logEnter("MIBTa");

        final MIBManager mibManager = MIBManager.getInstance();

        // Without the library the state change is dropped entirely, so currentState and
        // previousState are not updated.
        if (! MIBManager.isInblueLibReady()) {
            return;
        }
        final InBlueLib lib = MIBManager.getInBlueLib();

        final State mibState = toMIBState(sdkState);

        this.previousState = this.currentState;
        this.currentState = mibState;

        MIBListener listener = mibManager.getListener();

        MIBLog.info("MIBTa", "Current state: " + this.currentState.name() + ", previous one: " + this.previousState.name());

        switch (this.currentState) {

            case NOT_INITIALIZED:
                break;

            case TA_NOT_DEPLOYED:
                this.installing = false;
                break;

            case TA_UPDATING:
                break;

            case INITIALIZING:
                break;

            case TA_READY_FOR_INSTALLATION:
                // Reports 10 to the listener, then jumps the stored value to 20, so the next step
                // from TA_INSTALLING reports 30, then 40 and 50 for finalizing and personalizing.
                this.installProgress = 0;
                this.increaseProgress(10);
                this.installProgress = 20;
                break;

            case TA_INSTALLING:
                this.installing = true;
                this.increaseProgress(10);
                break;

            case TA_FINALIZING:
                this.increaseProgress(10);
                break;

            case TA_PERSONALIZING:
                this.increaseProgress(10);
                break;

            case PIN_CODE_NOT_SET:
                // Replaces any pending PIN task so repeated PIN_CODE_NOT_SET states lead to a
                // single setPinCode call after the delay.
                if ( this.pinCodeTask != null ) {
                    this.pinCodeTask.cancel();
                }

                this.pinCodeTask = new DelayedAction(new Runnable() {
                    @Override
                    public void run() {
                        lib.setPinCode("000000", "000000");
                    }
                }, 3000);
                break;

            case PIN_CODE_BLOCKED:
                break;

            case PUK_CODE_BLOCKED:
                break;

            case TA_ERROR:
                this.installing = false;
                // The library's last error decides in retryInstallation whether to retry or to
                // clear and fail.
                Throwable taInstallationError = lib.getLastTaInstallationError();
                if (taInstallationError != null) {
                    MIBLog.error("MIBTa", "Ta installation failure (" + taInstallationError.getClass().getName() + ")" + ": " + taInstallationError.getMessage(), taInstallationError);
                }
                else {
                    MIBLog.error("MIBTa", "Ta installation failure: unknown error");
                }
                this.retryInstallation(taInstallationError);
                break;

            case READY:
                // A repeated READY is ignored so the ready notification and the delayed refresh
                // run once per transition.
                if (this.previousState == State.READY) {
                    MIBLog.info("MIBTa", "TA READY state already processed => ignore");
                    break;
                }
                this.installing = false;

                // check for installation
                if ( listener != null ) {
                    // Coming from PIN_CODE_NOT_SET means installation just finished, so the
                    // listener gets 100 and SUCCESS directly, each guarded against client
                    // exceptions.
                    if (previousState == State.PIN_CODE_NOT_SET){
                        MIBListener.logOnTAInstalling(100);
                        try {
                            listener.onTAInstalling(100);
                        } catch (Exception e) {
                            MIBLog.error("MIBTa", "Client code exception", e);
                        }

                        MIBTa.InstallationStatus status = MIBTa.InstallationStatus.SUCCESS;
                        MIBListener.logOnTAInstallationEnded(status, null);
                        try {
                            listener.onTAInstallationEnded(status, null);
                        } catch (Exception e) {
                            MIBLog.error("MIBTa", "Client code exception", e);
                        }
                    }
                }

                // notify for TaReady
                if (!this.taInstalled){
                    this.taInstalled = true;
                    MIBManager.getInstance().notifyReadyToSendCommand();
                    this.notifyTAReady();
                }
                mibManager.addContextInfo("TA_VERSION", mibManager.getTAVersion());

                // refresh key statuses and update TA if needed
                new DelayedAction(new Runnable() {
                    @Override
                    public void run() {
                        // After a delay, a key refresh in progress continues with the awaited
                        // keys; otherwise an update of the TA's keys is attempted.
                        if (mibManager.isRefreshKeysRunning()) {
                            mibManager.requestAwaitedKeys();
                        }
                        else {
                            updateTA();
                        }
                    }
                }, 2000);
                break;
            default:
                MIBLog.error("MIBTa", "Unknown MIB TA state");
                break;
        }
    }
}
