/*
 * Abstract, so subclasses supply onResponse and onErrorResponse. The URL and the credential
 * headers are both fixed in the constructor, so the values MIBEnv holds at construction time are
 * the ones used.
 */
package com.obvobex.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user initialization at the MIB backend: POST <env URL>/api/app_init with the client
 * credentials of the environment and {"keyUser", "identificationData"}. The answer's sdkData.token
 * lets InBlue install the TA.
 */
abstract class AppInitializeRequest extends MIBRequestPost {

    private final String keyUserId;

    AppInitializeRequest(Context context, String keyUserId) {
        super(context, MIBEnv.getInstance().getEnvUrl() + "/api/app_init");
        this.keyUserId = keyUserId;
        MIBRequestKeys.addCredentials(headers);
    }

    @Override
    public void launch(int timeout, int retry) {
        JSONObject data;
        try {
            // The body is built at launch time. If building it fails, the error goes to
            // onErrorResponse and no request is sent.
            data = new JSONObject().put("keyUser", keyUserId)
                    .put("identificationData", MIBManager.getInstance().getIdentificationData());
        } catch (MIBException e) {
            onErrorResponse(e);
            return;
        } catch (JSONException e) {
            onErrorResponse(new MIBException(MIBError.Name.JSON_PARSE_ERROR, e));
            return;
        }
        launch(data, timeout, retry);
    }
}
