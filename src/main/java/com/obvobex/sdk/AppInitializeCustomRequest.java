/*
 * Sends a user initialization POST to a URL chosen by the caller. The caller sets headers and
 * body; send then merges the identification data, and optionally the trace ids, into a copy of the
 * body and launches the request. The two callbacks passed to send are kept in fields and run later
 * by onResponse or onErrorResponse, so send must come before any response can arrive.
 */
package com.obvobex.sdk;

import android.content.Context;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user initialization at a URL of the app's choice: POSTs the caller's body and headers with
 * this phone's InBlue identification data ("identificationData") and, on demand, the MIB trace ids
 * ("mibTraceIds": session, app on device and InBlue app installation ids). The answer's
 * sdkData.token lets InBlue install the TA.
 */
class AppInitializeCustomRequest extends MIBRequestPost {

    private final boolean addMibTraceIds;
    private final int timeoutMs;
    private JSONObject customBody;
    private MIBRunnableWithParam<JSONObject> onSuccess;
    private MIBRunnableWithParam<MIBException> onError;

    AppInitializeCustomRequest(Context context, String url, boolean addMibTraceIds, int timeoutMs) {
        super(context, url);
        this.addMibTraceIds = addMibTraceIds;
        this.timeoutMs = timeoutMs;
    }

    void setHeaders(Map<String, String> headers) {
        // Added to the inherited header map; a key already present there is overwritten.
        this.headers.putAll(headers);
    }

    void setBody(JSONObject body) {
        customBody = body;
    }

    void send(MIBRunnableWithParam<JSONObject> onSuccess, MIBRunnableWithParam<MIBException> onError) throws MIBException {
        this.onSuccess = onSuccess;
        this.onError = onError;
        MIBManager manager = MIBManager.getInstance();
        try {
            // The round trip through toString copies the caller's body, so the puts that follow
            // leave it unchanged. A null body becomes an empty object.
            JSONObject data = new JSONObject(customBody != null ? customBody.toString() : "{}");
            // Replaces any identificationData key in the custom body. A MIBException from the
            // manager propagates out of send.
            data.put("identificationData", manager.getIdentificationData());
            if (addMibTraceIds) {
                data.put("mibTraceIds", new JSONObject()
                        .put("sessionId", manager.getSessionId())
                        .put("appOnDeviceId", manager.getUniqueAppOnDeviceId(manager.getContext()))
                        .put("appInstallationId", manager.getIbAppInstallationId()));
            }
            // Launched with the timeout given at construction and a retry argument of 0.
            launch(data, timeoutMs, 0);
        } catch (JSONException e) {
            throw new MIBException(MIBError.Name.JSON_PARSE_ERROR, e);
        }
    }

    @Override
    protected void onResponse(JSONObject response) {
        onSuccess.run(response);
    }

    @Override
    protected void onErrorResponse(MIBException error) {
        onError.run(error);
    }
}
