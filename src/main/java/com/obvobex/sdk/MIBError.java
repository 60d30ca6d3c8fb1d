package com.obvobex.sdk;

import com.jallazo.inblue.sdk.InBlueLib;

public class MIBError {



    /**
     * All errors usually returned by the sdk.
     */
    public enum Name {

        /**
         * An unknown inblue error
         */
        UNKNOWN_INBLUE_ERROR,
        /**
         * Warning: can probably be ignored.
         */
        WARNING,

        /**
         * No error
         */
        NO_ERROR,

        /**
         * Inblue lib meets a network error
         */
        INBLUE_NETWORK_CNX_ERROR,


        /**
         * Inblue lib cannot initialized
         */
        INBLUE_INIT_ERROR,

        /**
         * Inblue Lib instance is null.
         */
        INBLUE_INSTANCE_IS_NULL,

        /**
         * Inblue lib takes too much time to initialize
         */
        INBLUE_INIT_TIMEOUT,






        //TA

        /**
         * The TA installation has failed
         */
        TA_DEPLOYMENT_ERROR,

        /**
         * The pin code is wrong
         */
        TA_WRONG_PIN_CODE,
        /**
         * The pin code is blocked
         */
        TA_PIN_CODE_BLOCKED,

        /**
         * Too many tries, the pin code is blocked
         */
        TA_PIN_CODE_EXCEEDED,

        /**
         * The TA initialisation has failed
         */
        TA_PERSONALIZATION_ERROR,

        /**
         * The TA is corrupted.
         */
        TA_CORRUPTED,

        /**
         * TA takes too much time to finalize.
         */
        TA_INIT_TIMEOUT,


        //TRX

        /**
         * The challenge between the TRX and the smartphone has failed
         */
        TRX_REJECT_CMD_INVALID_CREDENTIALS,
        /**
         * The key is no more available
         */
        TRX_REJECT_KEY_EXPIRED,
        /**
         * The clock of the TRX has a delay more than 30 min.  It needs to be synchronized.
         */
        TRX_DESYNCHRONIZED,

        /**
         * Challenge between the TRX and the mobile has failed
         */
        TRX_WRONG_CHALLENGE,

        /**
         * Attempt to reuse a challenge of a previous command.
         */
        TRX_REPEAT_CHALLENGE,

        /**
         * The TRX time synchronisation has been initiated by another smartphone.
         */
        TRX_TIME_SYNC_ALREADY_ONGOING,

        /**
         * Bad BLE protocol packet received.
         */
        TRX_RECEIVED_PACKET_WITH_WRONG_FORMAT,

        /**
         * An awaited BLE packet takes too much time to arrive.
         */
        TRX_PACKET_RECEPTION_TIMEOUT,

        /**
         * The BLE connection between the trx and the device has failed.
         */
        TRX_CNX_INTERRUPTED,

        /**
         * The connection initialisation between the trx and the device has failed.
         */
        TRX_CNX_INITIALIZATION_ERROR,

        /**
         * The connection is in status CONNECTING and it shouldn't
         */
        TRX_CNX_CONNECTING_ERROR,


        /**
         * An error occurred during the connected phase
         */
        TRX_CNX_CONNECTED_ERROR,

        /**
         * The connection is in status DISCONNECTING and it shouldn't
         */
        TRX_CNX_DISCONNECTING_ERROR,

        /**
         * Connection is in status NO_BLE. No command can be processed.
         */
        TRX_CNX_NO_BLE,

        /**
         * Command canceled by the sdk
         */
        COMMAND_CANCELED_BY_SDK,

        /**
         * Connection is in status UNAVAILABLE.
         */
        TRX_CNX_UNAVAILABLE,

        /**
         * A BLE error occurred during the connected phase
         */
        BLE_CNX_ERROR,

        /**
         * A GATT BLE error happened
         */
        BLE_GENERAL_ATTRIBUTE_PROTOCOL_FAILED,

        /**
         * The bluetooth is disabled on the device
         */
        BLE_NOT_ENABLED_ON_DEVICE,

        /**
         * The scan has not been started
         */
        BLE_SCAN_NOT_RUNNING,
        /**
         * The BLE scan has explicitly been stopped by the app.
         */
        BLE_SCAN_HAS_BEEN_STOPPED_BY_APP,


        /**
         * MIB API generic error
         */
        MIB_API_ERROR,
        /**
         * MIB API connection error
         */
        MIB_API_CONNECTION_ERROR,
        /**
         * MIB API time out
         */
        MIB_API_TIMEOUT_ERROR,
        /**
         * Bad json received
         */
        MIB_API_JSON_PARSE_ERROR,
        /**
         * Network error during a mib api call
         */
        MIB_API_NETWORK_ERROR,


        /**
         * The init function has not been called.
         */
        MIB_SDK_NOT_INITIALIZED,
        /**
         * The share preference has not been initialized.
         */
        MIB_SHARE_PREF_NOT_INITIALIZED,
        /**
         * The user id has not been set
         */
        MIB_KEY_USER_ID_NOT_SET,
        JSON_PARSE_ERROR,



        /**
         * The vehicle is not detected.
         */
        VEHICLE_NOT_AT_PROXIMITY,

        /**
         * Failed to compute hash
         */
        HASH_ERROR,
        /**
         * cannot remove key from SDK
         */
        FAIL_CLEAR_KEYSTORE,

        /**
         * Don't know if the vehicle is closed or opened
         */
        VEHICLE_UNKNOWN_STATUS,

        /**
         * MIB lib internal error, a vehicle object is null
         */
        VEHICLE_IS_NULL,


        /**
         * The new status (closed or open) takes too much time to be received.
         */
        VEHICLE_STATUS_CHANGE_TIMEOUT,


        /**
         * The sent command is unknown
         */
        UNKNOWN_COMMAND,



        /**
         * Something is wrong with firebase push
         */
        PUSH_ERROR,
        /**
         * The Inblue Push Id is not defined.
         */
        INBLUE_PUSH_ID_UNDEFINED,

        /**
         * The MIB authentication token is not set.
         */
        TOKEN_EMPTY,

        /**
         * The obvobex event listener is not set.
         */
        OBVOBEX_LISTENER_NULL,

        /**
         * The Base Context is not set in the MIB lib
         */
        BASE_CONTEXT_NULL,

        /**
         * Forgot to call ObvoBex.init before sending a mib request
         */
        CALL_INIT_MIB_BEFORE,

        /**
         * Cannot initialized share preferences
         */
        CANNOT_INITIALIZED_SHARED_PREF,

        /**
         * The key user is null.
         */
        KEY_USER_NULL,

        /**
         * No push received
         * verify the network, the app push name, the inblue configuration
         */
        NO_PUSH_RECEIVED,


        /**
         * The platform id is not set.
         */
        PLATFORM_ID_EMPTY,
        /**
         * The spcode is not set.
         */
        SPCODE_EMPTY,
        /**
         * The client  id is not set.
         */
        CLIENT_ID_EMPTY,
        /**
         * The client secret id is not set.
         */
        CLIENT_SECRET_EMPTY,
        /**
         * The env url is not set.
         */
        ENV_URL_EMPTY,
        /**
         * The app push name is not set.
         */
        APP_PUSH_NAME_EMPTY,


        TA_PROVIDE_MONITORING_CONNECTION_ERROR,

        TA_SUBSCRIBE_AVAILABLE_TIMEOUT,

        TA_SUBSCRIBE_AVAILABLE_CONNECTION_ERROR,

        TA_ACK_DEPLOYMENT_CONNECTION_ERROR,

        TA_INSTALLATION_5001_ERROR,

        TA_INSTALLATION_5003_ERROR,


        PUSH_ID_TIMEOUT,

        KEY_ID_NOT_SET,

        CIDPU_NOT_SET,

        DEBUGGER_DETECTED,

        /**
         * Unknown error
         */
        UNKNOWN_ERROR,

        COMMAND_CANCELED,


        INBLUE_SDK_TOKEN_EMPTY,

        USER_NOT_INITIALIZED,

        WRONG_APP_SIGNATURE,


        TA_GTO_PROVIDER_NETWORK_ERROR,

        TA_GTO_PROVIDER_ERROR_7,

        TA_GTO_PROVIDER_ERROR_NO_HOSTNAME,

        TA_INSTALLATION_5004_ERROR,

        TA_INSTALLATION_5006_ERROR,


        INBLUE_SERVER_ERROR,

        PLATFORM_ID_UNKNOWN,

        MISMATCH_PLATFORM_AND_SDK_TYPES,
        SYNC_DATA_NOT_RECEIVED,

        SYNC_DATA_NOT_CHANGED,

        EMPTY_GETENV_ANSWER,
        /**
         * The key is not yet available
         */
        KEY_NOT_YET_AVAILABLE,
        /**
         * The key is expired
         */
        KEY_IS_EXPIRED,

        CMD_ALREADY_PROCESSING,

        /**
         * The vehicle is not yet ready to receive a command, you must wait before sending it.
         */
        MUST_WAIT_VEHICLE_READY,

        /**
         * Ignition is on, commands cannot be processed.
         */
        IGNITION_ON,

        SQL_EXCEPTION,

        UNKNOWN_LOG_LEVEL_NAME,

        UNKNOWN_LOG_LEVEL_CODE,


        VEHICLE_TIME_SYNCHRO_TIMEOUT,

        VEHICLE_TIME_SYNCHRO_ERROR,

        VEHICLE_TIME_SYNCHRO_KEY_REMOVED,

        NB_COMMAND_MAX_REACHED,

        FAIL_TO_INSTANTIATE_SHARED_SETTINGS,

        BLE_INSYNC_NOT_RECEIVED,

        BLE_SCANNING_FAILED,

        BLE_REPEATED_CHALLENGE,

        BLE_GATT_CNX_LOST,

        /**
         * The stopScan function has been invoked but the command can't be stopped because a command is processing.
         */
        CANNOT_STOP_BLE_SCAN_COMMAND_IS_PROCESSING,

        /**
         * The stopScan function has been invoked but the command can't be stopped because a time synchronization  is processing.
         */
        CANNOT_STOP_BLE_SCAN_SYNCHRO_IS_PROCESSING,

        /**
         * The ble scan cannot be started
         */
        BLE_FAILED_TO_START,


        /**
         * You are trying to use a pre-production sdk with the production environment or the opposite.
         */
        MISMATCH_SDK_VERSION_AND_ENV,

        /**
         * Unable to determine if the environment is a production one or not.
         * To fix it you can set a value to the MIB env different from 'undefined' or check the appPushName contains '_STAGE_' or '_PROD_'
         * (the case of the characters is not important)
         */
        CANNOT_DETERMINE_IF_ENV_IS_PROD_OR_NOT,

        DEVICE_HAS_NO_AUTHENTICATION,

        GEOLOCALIZATION_DISABLED,

        WRONG_INBLUE_SDK_VERSION,

        RESET_IB_TA_ERROR,

        /**
         * The Obvobex sdk initialisation is already running.
         */
        MIB_SDK_INIT_IN_PROGRESS,

        PUSH_TOKEN_NOT_SET,

        UNKNOWN_MIB_ENV,

        SDK_NOT_COMPATIBLE_WITH_IBMCLOUD,



    }

    private InBlueLib.Error inblueError = InBlueLib.Error.NO_ERROR;
    private Name errorName;



    /**
     * Package-private, so only code in this package builds errors from Inblue results. The name is
     * resolved once, here, and stays fixed for the life of the object.
     */
    MIBError(InBlueLib.Error error)
    {
        MIBLog.logEnter("MIBError");
        // A null error is stored as given. It replaces the NO_ERROR default of the field.
        this.inblueError=error;
        // This must run after the field is set, because the mapping reads inblueError.
        mapInblueError();
    }


    /**
     * Translates the Inblue error into errorName. Every Inblue value that has no case of its own
     * ends up as UNKNOWN_INBLUE_ERROR, so errorName is never left null.
     */
    private void mapInblueError() {
        MIBLog.logEnter("MIBError");
        // Java's switch on an enum throws NullPointerException when the value is null. A null
        // inblueError therefore fails here and never reaches the default branch below.
        switch (inblueError)
        {
            case NO_ERROR:
                errorName=Name.NO_ERROR;
                break;

            case TA_DEPLOYMENT:
                errorName=Name.TA_DEPLOYMENT_ERROR;
                break;
            case INVALID_CREDENTIALS:
                errorName=Name.TRX_REJECT_CMD_INVALID_CREDENTIALS;
                break;
            case WRONG_PIN_CODE:
                errorName=Name.TA_WRONG_PIN_CODE;
                break;
            case PIN_CODE_BLOCKED:
                errorName=Name.TA_PIN_CODE_BLOCKED;
                break;
            case KEY_IS_EXPIRED:
                errorName=Name.TRX_REJECT_KEY_EXPIRED;
                break;
            // An Inblue key that is not yet active is reported as a TRX clock desynchronisation,
            // not as KEY_NOT_YET_AVAILABLE. Callers then follow the time-synchronisation advice.
            case KEY_NOT_YET_ACTIVE:
                errorName=Name.TRX_DESYNCHRONIZED;
                break;

            case WRONG_CHALLENGE:
                errorName=Name.TRX_WRONG_CHALLENGE;
                break;
            case NB_COMMAND_MAX_REACHED:
                errorName=Name.NB_COMMAND_MAX_REACHED;
                break;

            case PIN_CODE_EXCEEDED:
                errorName=Name.TA_PIN_CODE_EXCEEDED;
                break;
            case SYNC_ALREADY_ONGOING:
                errorName=Name.TRX_TIME_SYNC_ALREADY_ONGOING;
                break;
            case RECEIVED_PACKET_WITH_WRONG_FORMAT:
                errorName=Name.TRX_RECEIVED_PACKET_WITH_WRONG_FORMAT;
                break;

            // A generic Inblue timeout is always reported as a BLE packet reception timeout.
            case TIMEOUT_OCCURRED:
                errorName=Name.TRX_PACKET_RECEPTION_TIMEOUT;
                break;

            case CONNECTION_INTERRUPTED_BLE:
                errorName=Name.TRX_CNX_INTERRUPTED;
                break;
            // The Inblue BLE connection error is reported as a connection initialisation failure,
            // not as BLE_CNX_ERROR.
            case BLE_CONNECTION_ERROR:
                errorName=Name.TRX_CNX_INITIALIZATION_ERROR;
                break;


            case TA_PERSONALIZATION:
                errorName=Name.TA_PERSONALIZATION_ERROR;
                break;

            case INSYNC_NOT_RECEIVED:
                errorName=Name.BLE_INSYNC_NOT_RECEIVED;
                break;
            case SCANNING_FAILED:
                errorName=Name.BLE_SCANNING_FAILED;
                break;

            // Repeated challenges from Inblue map to BLE_REPEATED_CHALLENGE, never to
            // TRX_REPEAT_CHALLENGE.
            case REPEATED_CHALLENGE:
                errorName=Name.BLE_REPEATED_CHALLENGE;
                break;

            case GATT_CNX_LOST:
                errorName=Name.BLE_GATT_CNX_LOST;
                break;


            // Catch-all for Inblue values that have no case above. Adding a new Inblue mapping
            // means adding a case here. The value is logged so it can still be traced.
            default:
                errorName=Name.UNKNOWN_INBLUE_ERROR;
                // Because of the switch on the enum, this check is only reached with a non-null
                // value. The else branch is kept as it stands.
                if (inblueError != null) {
                    MIBLog.error("MIBError","Unknown inblue error: " + inblueError.name());
                } else {
                    MIBLog.error("MIBError","null inblue error");
                }
                break;

        }
    }

    /**
     * To get the MIB error name.
     * @return The MIB error name
     */
    Name getErrorName() {
        // Never null for an object built through the constructor, since every path of the mapping
        // assigns a name.
        return errorName;
    }

    /**
     * To have an error explanation. Use Name.toString() or MIBError.getExplanation(errorname) to log an error explication.
     * @return The error explanation
     */
    public String getExplanation() {
        // Delegates to the static lookup, so the text is identical whichever way it is requested.
        return getExplanation(errorName);
    }

    @Override
    public String toString() {
        // Gives the enum constant name, such as "TRX_WRONG_CHALLENGE", not the explanation.
        return errorName.name();
    }

    /**
     * To have an error explanation. Use Name.toString() or MIBError.getExplanation(errorname) to log an error explication.
     * @param errorName The error name
     * @return  The error explanation
     */
    public static String getExplanation(Name errorName) {
        // Returns a human-readable text for each name. A null argument throws NullPointerException
        // at the switch. A name without a case gets the default text at the end.
        String explanation;
        switch (errorName)
        {
            case NO_ERROR:
                explanation="No error";break;

            case WARNING:
                explanation="Warning, can be ignored";break;

            /////////
            // NETWORK
            ////////
            case INBLUE_NETWORK_CNX_ERROR:
                explanation="Inblue lib meets a network error";break;

            ///////
            // INBLUE
            //////
            case INBLUE_INIT_ERROR:
                explanation="Inblue lib cannot initialized";break;

            case INBLUE_INIT_TIMEOUT:
                // The text is assembled from several literals. Each keeps its own leading or
                // trailing space, so the sentence joins without words running together.
                explanation="Inblue lib takes too much time to initialize. If you're developing and have just " +
                        " switch from a preprod to a prod sdk or the opposite, make a clean on android studio, uninstall the app on " +
                        "the device and relaunch a build. This error also occurs just after updating the app with android studio and " +
                        "the network is disabled on the mobile. Enable the network and relaunch the app. Then you can " +
                        "disable the network and relaunch the app. This case cannot happen in production.";break;
            case HASH_ERROR:
                explanation="Fail to compute hash";break;

            case FAIL_CLEAR_KEYSTORE:
                explanation="Fail to remove a key from the keystore";break;

            ///////
            // TA
            //////
            case TA_DEPLOYMENT_ERROR:
                explanation="The TA installation has failed";break;

            case TA_WRONG_PIN_CODE:
                // The TA pin-code names are still mapped from Inblue errors, even though this text
                // marks them as unused.
                explanation="The pin code is wrong. Unused in V3";break;

            case TA_PIN_CODE_BLOCKED:
                explanation="The pin code is blocked. Unused in V3";break;

            case TA_PIN_CODE_EXCEEDED:
                explanation="Too many tries, the pin code is blocked. Unused in V3";break;

            case TA_PERSONALIZATION_ERROR:
                explanation="The TA initialization has failed. Unused in V3";break;

            case TA_CORRUPTED:
                explanation="The TA is corrupted. It can happen if some network errors happen during the installation.";break;

            case TA_INIT_TIMEOUT:
                explanation="TA takes too much time to finalize. It can happen if some network errors happen during the installation.";break;



            ///////
            // TRX
            //////
            case TRX_REJECT_CMD_INVALID_CREDENTIALS:
                explanation="The challenge between the TRX and the smartphone has failed";break;

            case TRX_REJECT_KEY_EXPIRED:
                explanation="The key is no more available";break;

            case TRX_DESYNCHRONIZED:
                // The 30-minute and 5-minute figures are only stated in this text. No timing in
                // this class enforces them.
                explanation="The clock of the TRX has a delay more than 30 min. It needs to be synchronized.  If the process is not automatically " +
                        " launched just after the failed command, it will ask again a time synchronization in 5 min. Wait this delay and retry to run a command.";break;

            case TRX_WRONG_CHALLENGE:
                explanation="Challenge between the TRX and the mobile has failed. This error has been observed when a command is executed immediately after turning on the TRX.";break;

            case TRX_REPEAT_CHALLENGE:
                explanation="Attempt to reuse a challenge of a previous command";break;

            case TRX_TIME_SYNC_ALREADY_ONGOING:
                explanation="The TRX time synchronization has been initiated by another smartphone.";break;

            case TRX_RECEIVED_PACKET_WITH_WRONG_FORMAT:
                explanation="Bad BLE protocol packet received.";break;

            case TRX_PACKET_RECEPTION_TIMEOUT:
                explanation="An awaited BLE packet takes too much time to arrive.";break;

            case TRX_CNX_INTERRUPTED:
                explanation="The BLE connection between the trx and the device has failed.";break;

            case TRX_CNX_INITIALIZATION_ERROR:
                explanation="The connection initialization between the trx and the device has failed.";break;

            case TRX_CNX_CONNECTING_ERROR:
                explanation="The connection is in status CONNECTING and it shouldn't. ";break;


            case TRX_CNX_CONNECTED_ERROR:
                explanation="An error occurred during the connected phase for the TRX-DEVICE communication protocol.";break;

            case TRX_CNX_DISCONNECTING_ERROR:
                explanation="The connection is in status DISCONNECTING and it shouldn't.";break;

            // The text for TRX_CNX_NO_BLE speaks of OUT_OF_RANGE, unlike its enum comment.
            case TRX_CNX_NO_BLE:
                explanation="Device is OUT_OF_RANGE. The command cannot be processed.";break;

            case TRX_CNX_UNAVAILABLE:
                explanation="Connection is in status UNAVAILABLE. The command cannot be processed.";break;


            case BLE_CNX_ERROR:
                explanation="A BLE error occurred during the TRX-DEVICE communication protocol.";break;

            case BLE_GENERAL_ATTRIBUTE_PROTOCOL_FAILED:
                explanation="An GATT BLE error happened.";break;

            case BLE_NOT_ENABLED_ON_DEVICE:
                explanation="BLE is not enabled on the device.";break;

            case BLE_SCAN_NOT_RUNNING:
                explanation="The BLE scan is not running on the device.";break;

            case BLE_SCAN_HAS_BEEN_STOPPED_BY_APP:
                explanation="The BLE scan has explicitly been stop by the app.";break;


            ////////
            // MIB API
            /////////
            case MIB_API_ERROR:
                explanation="A MIB Api error occurred.";break;

            case MIB_API_CONNECTION_ERROR:
                explanation="A MIB Api connection error occurred.";break;

            case MIB_API_TIMEOUT_ERROR:
                explanation="A MIB Api time out connection error occurred.";break;

            case MIB_API_JSON_PARSE_ERROR:
                explanation="A json sent by the MIB API is not correct.";break;

            case MIB_API_NETWORK_ERROR:
                explanation="A network happened during a MIB api call.";break;



            ///////
            // MIB SDK
            ////////
            case MIB_SDK_NOT_INITIALIZED:
                explanation="The MIB sdk has not been initialized successfully.";break;

            case MIB_SHARE_PREF_NOT_INITIALIZED:
                explanation="The stored shared preference failed to initialize.";break;

            case MIB_KEY_USER_ID_NOT_SET:
                explanation="The key user id is not set.";break;


            case VEHICLE_NOT_AT_PROXIMITY:
                explanation="The vehicle is not detected.";break;

            case VEHICLE_UNKNOWN_STATUS:
                explanation="Don't know if the vehicle is closed or open.";break;

            case VEHICLE_IS_NULL:
                explanation="MIB lib internal error, a vehicle object is null.";break;


            case VEHICLE_STATUS_CHANGE_TIMEOUT:
                explanation="The new status (closed or open) takes too much time to be received. If it's systematic and you're performing your tests with a real vehicle and you're trying to open the vehicle," +
                        " then check doors haven't been closed with the physical key.";break;

            case UNKNOWN_COMMAND:
                explanation="The sent command is unknown.";break;
            case UNKNOWN_ERROR:
                explanation="Unknown error";break;

            case PUSH_ERROR:
                explanation="Something is wrong with firebase push.";break;

            case INBLUE_PUSH_ID_UNDEFINED:
                explanation="The Inblue Push Id is not defined.";break;
            case TOKEN_EMPTY:
                explanation="The MIB authentification token is not set.";break;
            case OBVOBEX_LISTENER_NULL:
                explanation="The obvobex event listener is not set.";break;
            case  BASE_CONTEXT_NULL:
                explanation="The base context is not set in the MIB lib.";break;
            // The empty string added at the end does not change the text.
            case  CALL_INIT_MIB_BEFORE:
                explanation="ObvoBexLib.init must have been performed successfully before."
                        +"";break;

            case CANNOT_INITIALIZED_SHARED_PREF:
                explanation="Cannot initialize share preferences.";break;

            case KEY_USER_NULL:
                explanation="The key user is null.";break;
            case NO_PUSH_RECEIVED:
                explanation="No push received: check the network, "
                        +" the app push name (it's displayed in the logcat console), the inblue configuration (ask the MIB team for)";break;


            case PLATFORM_ID_EMPTY:
                explanation="The platform id is not set, ask the MIB team for checking your get env configuration.";break;
            case SPCODE_EMPTY:
                explanation="The spcode is not set, ask the MIB team for checking your get env configuration.";break;
            case CLIENT_SECRET_EMPTY:
                explanation="The client secret id is not set, ask the MIB team for checking your get env configuration.";break;
            case CLIENT_ID_EMPTY:
                explanation="The client  id is not set, ask the MIB team for checking your get env configuration.";break;
            case ENV_URL_EMPTY:
                explanation="The env url is not set, ask the MIB team for checking your get env configuration.";break;
            case APP_PUSH_NAME_EMPTY:
                explanation="The app push name is not set, ask the MIB team for checking your get env configuration.";break;


            case TA_PROVIDE_MONITORING_CONNECTION_ERROR:
                explanation="Failed to connect to TA server";break;


            case TA_SUBSCRIBE_AVAILABLE_TIMEOUT:
                explanation="Connection to TA server has timed out";break;

            // Falls through, so both connection errors share one explanation.
            case TA_SUBSCRIBE_AVAILABLE_CONNECTION_ERROR:
            case TA_ACK_DEPLOYMENT_CONNECTION_ERROR:
                explanation="Failed to connect to TA server";break;

            case TA_INSTALLATION_5001_ERROR:
                explanation="Failed to connect to TA server (code: 5001).";break;

            case TA_INSTALLATION_5003_ERROR:
                explanation="Ta corrupted, probably due to an instable network during installation (code: 5003)";break;

            case TA_GTO_PROVIDER_ERROR_7:
                explanation="Ta corrupted, probably due to an instable network during installation (code: 7)";break;


            case PUSH_ID_TIMEOUT:
                explanation="The push id is not set and the max wait delay has been reached. " +
                        "First, check the network. If it's ok and you've defined your own firebase service: check the google firebase configuration, " +
                        "the google-services.json file, the firebase service declaration in the manifest. " +
                        "If everything ok, ask the MIB Team to check the app push name.";break;

            case KEY_ID_NOT_SET:
                explanation="The key id is not set";break;

            case CIDPU_NOT_SET:
                explanation="The cidpu is not set";break;

            case DEBUGGER_DETECTED:
                explanation="The debugger is detected during the inblue initialiation or" +
                        "the TA installation. Remove it and restart the app. You can launch the app with the debbuger if the TA installation is already performed or attach it after the TA installation.";break;

            case COMMAND_CANCELED:
                explanation="Command was canceled by the sdk";break;

            case INBLUE_SDK_TOKEN_EMPTY:
                explanation="No token found in inblue sdk identification structure";break;

            case JSON_PARSE_ERROR:
                explanation="Generic json parse error";break;

            case USER_NOT_INITIALIZED:
                explanation="User hasn't be initialized";break;

            case WRONG_APP_SIGNATURE:
                // The text holds real newlines, so the keytool command shows up on its own line in
                // logs. The brace placeholders are literal, not formatted.
                explanation="The certificate used to sign the application is not allowed to use the MIB SDK. "+
                "The jks you use  must have a sha-256 corresponding to the sha-256 declared to the MIB Team. To obtain the sha-256 "+
                "of your jks, use: \n" +
                        "keytool -list -v -keystore {keystore.jks} -alias {alias_name}\n" +
                        "";break;



            case TA_GTO_PROVIDER_NETWORK_ERROR:
                explanation="Connection failed with inBlue server, check your connection.";break;

            case TA_GTO_PROVIDER_ERROR_NO_HOSTNAME:
                explanation="Connection failed with inBlue server, hostname empty, " +
                        "It can happen because  you try to use a prod sdk on a preprod env or the opposite. It could " +
                        " also happen after a network issue during the installation. In this last  case the TA is corrupted and must be fully reinstalled.";break;


            case  TA_INSTALLATION_5004_ERROR:
                explanation="Inblue GTO Server error, should be due to server GTO down";break;
            case TA_INSTALLATION_5006_ERROR:
                explanation="Inblue GTO Server error, TA corrupted, need to clear TA and relaunch";break;

            case INBLUE_SERVER_ERROR:
                explanation="INBLUE server error";break;

            case COMMAND_CANCELED_BY_SDK:
                explanation="Command canceled by the sdk";break;

            case PLATFORM_ID_UNKNOWN:
                explanation="Unknown platform id, ask the mib team to check their server config.";break;

            case SYNC_DATA_NOT_RECEIVED:
                explanation="Sync data not received.";break;

            case SYNC_DATA_NOT_CHANGED:
                explanation="Sync data hasn't changed compared to data stored in cache.";break;

            case EMPTY_GETENV_ANSWER:
                explanation="No MIB Environment parameters received. Check you're using the right MIB environment (prod or preprod) when you're calling the MIB sdk initialization. " +
                " If ok, ask the MIB team to check your configuration is correctly set.";break;

            case KEY_NOT_YET_AVAILABLE:
                explanation="The key is not yet available";break;
            case KEY_IS_EXPIRED:
                explanation="The key is expired";break;

            case CMD_ALREADY_PROCESSING:
                explanation="A command is already processing. Wait for the current command is ended before retrying.";break;

            case MUST_WAIT_VEHICLE_READY:
                explanation="The vehicle is not yet ready to receive a command. Retry later.";break;

            case UNKNOWN_LOG_LEVEL_NAME:
                explanation="Unknown log level name";break;

            case UNKNOWN_LOG_LEVEL_CODE:
                explanation="Unknown logcat level code";break;
            case SQL_EXCEPTION:
                explanation="SQL Exception";break;


            case VEHICLE_TIME_SYNCHRO_TIMEOUT:
                explanation="The time synchronisation of the vehicle takes too much time.";break;

            case VEHICLE_TIME_SYNCHRO_ERROR:
                explanation="The time synchronisation has been interrupted.";break;


            case VEHICLE_TIME_SYNCHRO_KEY_REMOVED:
                explanation="The time synchronisation has been interrupted because the key has been removed.";break;

            case NB_COMMAND_MAX_REACHED:
                explanation="The maximal number of commands is reached. " +
                        "Must wait. The error also occurs when the time synchronization of the trx is in progress.";break;

            case FAIL_TO_INSTANTIATE_SHARED_SETTINGS:
                explanation="Cannot instantiate shared settings, received a null value";break;

            case IGNITION_ON:
                explanation="IGNITION is set to ON. Commands cannot be processed.";break;

            case UNKNOWN_INBLUE_ERROR:
                explanation="Unknown inblue error";break;
            case BLE_INSYNC_NOT_RECEIVED:
                explanation="The Insync ble packet hasn't been received. Usually it happens because the BLE connection has been interrupted by an external cause.";break;

            case BLE_SCANNING_FAILED:
                explanation="An error occurs during BLE scan.";break;

            case BLE_REPEATED_CHALLENGE:
                explanation="The sdk tries to reuse a challenge already used";break;

            case BLE_GATT_CNX_LOST:
                explanation="The BLE connection with the TRX has been lost. This erreur occurs usually when you are far from the trx";break;

            case CANNOT_STOP_BLE_SCAN_COMMAND_IS_PROCESSING:
                explanation="Cannot stop BLE because a command is processing.";break;

            case CANNOT_STOP_BLE_SCAN_SYNCHRO_IS_PROCESSING:
                explanation="Cannot stop BLE because a time synchronization is processing.";break;

            case INBLUE_INSTANCE_IS_NULL:
                explanation="The inblue lib instance is null";break;

            case BLE_FAILED_TO_START:
                explanation="Failed to start the BLE scan";break;

            case MISMATCH_SDK_VERSION_AND_ENV:
                explanation="You are trying to use a pre-production sdk with the production environment or the opposite.";break;

            case CANNOT_DETERMINE_IF_ENV_IS_PROD_OR_NOT:
                // This matches the enum's documented rule: the environment counts as undetermined
                // when the MIB env is 'undefined' and the app push name holds neither '_STAGE_'
                // nor '_PROD_', whatever their case.
                explanation="Unable to determine if the environment is a production one or not. "+
                        "To fix it you can set a value to the MIB env different from 'undefined' "+
                        "or check the appPushName contains '_STAGE_' or '_PROD_' (the case of the characters is not important).";break;

            case DEVICE_HAS_NO_AUTHENTICATION:
                explanation="No authentication is set on the mobile device. Set at least one method.";break;

            case GEOLOCALIZATION_DISABLED:
                explanation="Since Android 11, geo-localization must be enabled to be be able to detect BLE transceivers.";break;

            case WRONG_INBLUE_SDK_VERSION:
                explanation="The version of the inblue sdk is not the awaited one.";break;

            case RESET_IB_TA_ERROR:
                explanation="The Inblue SDK fails to reset the secure storage.";break;

            case MIB_SDK_INIT_IN_PROGRESS:
                explanation="MIB SDK initialisation already in progress.";break;


            case PUSH_TOKEN_NOT_SET:
                explanation = "The FCM push token is not found in the sdkIdentication struct return by inblue. " +
                "It occurs when the app tries to initialize the user while the token hasn't been yet received. ";break;

            case UNKNOWN_MIB_ENV:
                explanation = "Unknown MIB env, cannot set the corresponding inblue env";break;

            case SDK_NOT_COMPATIBLE_WITH_IBMCLOUD:
                explanation = "IBMCLOUD APIC url detected. Check you have updated your jwt.";break;

            // Reached by every name without a case. That includes TA_CORRUPTED-style names added
            // later, as well as TRX_CNX_UNAVAILABLE counterparts that were never filled in. So the
            // method never returns null.
            default:
                explanation="No detail, probably the dev has forgotten to fill this section, ask him (or her) to complete.";break;

        }
        // Definite assignment holds because every branch, default included, sets explanation.
        return explanation;
    }
}
