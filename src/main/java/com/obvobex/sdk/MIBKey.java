/*
 * Models one key: its transceiver id, validity window, tsr date, server status, remote-diagnostic
 * flag and ids. A key is built from a server JSON object, from a VirtualKey, or by copying another
 * MIBKey. toJSON serializes it, and getAvailability judges its dates against the current clock.
 * fetchKeysAwaitingInstallation asks the server for keys, has the TA classify them, and runs the
 * matching callback.
 */
package com.obvobex.sdk;

import android.content.Context;

import com.jallazo.inblue.sdk.VirtualKey;

import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MIBKey {
    /*
     * Availability enum provides information about current availability of the key to the user
     */

    public enum Availability {
        /*
         * The key is currently available to the user
         */
        AVAILABLE,

        /*
         * The start date of the key has not been reached yet
         */
        NOT_YET_AVAILABLE,

        /*
         * The end date of the key has passed
         */
        EXPIRED,

        /*
         * The start or end date of the key is unknown
         */
        UNKNOWN;
    }

    /*
     * Status enum provides information about key's status on MobiKey service
     */
    public enum Status {
        /*
         * The key was deleted from MIB service due to any reason
         */
        DELETED, /*
         * The key is known by MIB service and is active
         */
        ACTIVE,

        /*
         * Status of key is unknown on MIB service
         */
        UNKNOWN;
    }


    private String id;
    private String apiVehicleId;
    private String transceiverId;
    /**
     * Set only by the VirtualKey and copy constructors; keys parsed from JSON leave it null.
     */
    private Date tsr;
    private Date startDate;
    private Date endDate;
    private Status status;
    /**
     * Boxed flag, null for keys parsed from server JSON.
     */
    private Boolean canRemoteDiagnostic;


    /**
     * Matches the exact lowercase words only; any other value is logged and becomes UNKNOWN.
     */
    private Status parseStatus(String st) {
        if (st.equals("deleted"))
            return Status.DELETED;
        if (st.equals("active"))
            return Status.ACTIVE;
        MIBLog.info("MIBKey", "Unknown key status: " + st);
        return Status.UNKNOWN;
    }

    /**
     * Throws JSONException if any of the six fields is missing and ParseException if a date does
     * not match the default UTC pattern. tsr and canRemoteDiagnostic stay null.
     */
    MIBKey(JSONObject obj) throws JSONException, ParseException {
        MIBLog.logEnter("MIBKey");
        transceiverId = obj.getString("cidpu").toUpperCase();
        startDate = MIBHelpers.convertUTCDateStringToDate(obj.getString("startDate"), null);
        endDate = MIBHelpers.convertUTCDateStringToDate(obj.getString("endDate"), null);
        status = parseStatus(obj.getString("status"));
        apiVehicleId = obj.getString("vehicle");
        id = obj.getString("id");
    }

    MIBKey(final MIBKey k) {
        MIBLog.logEnter("MIBKey");
        // Field references are copied, so both keys share the same Date objects.
        this.transceiverId = k.transceiverId;
        this.startDate = k.startDate;
        this.endDate = k.endDate;
        this.status = k.status;
        this.apiVehicleId = k.apiVehicleId;
        this.tsr = k.tsr;
        this.canRemoteDiagnostic = k.canRemoteDiagnostic;
        this.id = k.id;
    }

    MIBKey(final VirtualKey k) {
        MIBLog.logEnter("MIBKey");
        // 24 * 60 = 1440 minutes, so tsr is one day before the VirtualKey's own tsr. Such a key
        // has no id or vehicle id until the setters are called.
        tsr = MIBHelpers.addMinutesToDate(k.getTsr(), -24 * 60);
        transceiverId = k.getCidpu().toUpperCase();
        startDate = k.getStartDate();
        endDate = k.getEndDate();
        canRemoteDiagnostic = k.isAuthorizedForRemoteDiagnostic();
        status = Status.ACTIVE;
        apiVehicleId = null;
    }

    public Date getTsr() {
        return tsr;
    }

    public String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    public static JSONArray toJSONArray(List<MIBKey> list) {
        JSONArray arr = new JSONArray();
        // Entries keep the list order.
        for (MIBKey mk : list)
            arr.put(mk.toJSON());
        return arr;
    }

    static String computeHash(MIBKey mk) {
        MIBLog.logEnter("MIBKey");
        // Date.toString formats in the device default zone, so the same key can hash differently
        // under another zone. If MD5 is unavailable, the joined string is returned unhashed.
        String st = mk.getTransceiverID() + "-" + mk.getStartDate().toString() + "-" +
                mk.getEndDate().toString();
        try {
            st = MIBHelpers.md5(st);
        } catch (NoSuchAlgorithmException e) {
        }
        return st;
    }

    public JSONObject toJSON() {
        JSONObject keyJSON = new JSONObject();
        // Any exception stops the filling; the object is returned with only the entries added so
        // far.
        try {
            keyJSON.put("cidpu", this.getTransceiverID());
            if (this.getTsr() != null)
                keyJSON.put("tsr", MIBHelpers.convertDateToUTCString(this.getTsr(), null));
            keyJSON.put("startDate",
                    MIBHelpers.convertDateToUTCString(this.getStartDate(), null));
            keyJSON.put("endDate",
                    MIBHelpers.convertDateToUTCString(getEndDate(), null));
            // Availability is worked out at call time, so the same key can serialize differently
            // later.
            keyJSON.put("availability", getAvailability());
            if (!MIBHelpers.isNullOrEmpty(this.getId()))
                keyJSON.put("apiKeyId", this.getId());
            if (!MIBHelpers.isNullOrEmpty(this.getApiVehicleId()))
                keyJSON.put("apiVehicleId", this.getApiVehicleId());
            keyJSON.put("canRemoteDiagnostic", this.isRemoteDiagnosticAllowed());
        } catch (Exception e) {
        }
        return keyJSON;
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }

    public String getApiVehicleId() {
        return apiVehicleId;
    }

    void setApiVehicleId(String vehicleId) {
        this.apiVehicleId = vehicleId;
    }

    public String getTransceiverID() {
        // Upper-cases again and returns null when there is no transceiver id.
        return (transceiverId != null ? transceiverId.toUpperCase() : null);
    }

    private boolean isRemoteDiagnosticAllowed() {
        return canRemoteDiagnostic;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Status getStatus() {
        return status;
    }

    public Availability getAvailability() {
        // Compares are strict, so a current time exactly equal to the start or end date still
        // counts as AVAILABLE.
        if (startDate == null || endDate == null)
            return Availability.UNKNOWN;
        Date currentDate = new Date();
        if (currentDate.before(startDate))
            return Availability.NOT_YET_AVAILABLE;
        if (currentDate.after(endDate))
            return Availability.EXPIRED;
        return Availability.AVAILABLE;
    }

    boolean isSameKeyAs(MIBKey vk) {
        // Compares the flag, dates, tsr and transceiver only, so keys that differ in id, vehicle
        // id or status still match. The receiver's dates and tsr must be non-null.
        return (this.isRemoteDiagnosticAllowed() == vk.isRemoteDiagnosticAllowed() &&
                this.getEndDate().equals(vk.getEndDate()) &&
                this.getStartDate().equals(vk.getStartDate()) &&
                this.getTsr().equals(vk.getTsr()) &&
                this.getTransceiverID().equals(vk.getTransceiverID()));
    }

    // Asks the MIB server for keys waiting for installation, lets the TA classify them and
    // runs the success callback when awaited keys exist, the failure callback otherwise.
    static void fetchKeysAwaitingInstallation(final String vin, final String apiToken,
                                              final MIBVehicleTable vt,
                                              final Callback onSuccessCallback,
                                              final Callback onFailureCallback,
                                              final MIBRunnableWithParam<MIBException> onErrorCallback) {
        MIBLog.logEnter("MIBKey");

        final MIBTa ta = MIBTa.getInstance();
        final Context appContext = MIBManager.getInstance().getContext();

        MIBLog.info("MIBKey", "Asking MIB server for checking if keys are waiting for " +
                "installation");

        MIBRequestKeys rk = new MIBRequestKeys(appContext, apiToken, vin) {
            @Override
            protected void deliverKeys(ArrayList<MIBKey> mKeys) {
                // classifyKeys must run before hasAwaitedKeys, which reports on that
                // classification.
                ta.classifyKeys(vt, mKeys);
                if (ta.hasAwaitedKeys()) {
                    // Do on success actions
                    if (onSuccessCallback != null)
                        onSuccessCallback.run();
                } else {
                    if (onFailureCallback != null)
                        onFailureCallback.run();
                }
            }

            @Override
            protected void deliverError(MIBException t) {
                // Server or request errors go here only, never to the failure callback; a null
                // callback is skipped.
                if (onErrorCallback != null)
                    onErrorCallback.run(t);
            }
        };
        // Nothing is requested until launch is called; the results arrive through the two
        // overrides above.
        rk.launch();
    }
}
