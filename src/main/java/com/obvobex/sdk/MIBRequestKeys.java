/*
 * Fetches a key user's virtual keys from the environment's API and turns the JSON array into
 * MIBKey objects. The list, or any error, goes to two abstract delivery methods.
 */
package com.obvobex.sdk;

import android.content.Context;
import android.net.Uri;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The keys the MIB backend holds for a key user (and a vehicle): GET <env URL>/api/keys/<user>
 * [?vin=..] with the client credentials of the environment; the answer is an array of keys.
 */
abstract class MIBRequestKeys extends MIBRequestAbstract {

    MIBRequestKeys(Context context, String apiToken, String vin) {
        super(context, 0, MIBEnv.getInstance().getEnvUrl() + "/api/keys/" + Uri.encode(apiToken)
                + (vin != null ? "?vin=" + Uri.encode(vin) : ""));
        // Static so other requests can add the same two headers; nothing is added when the
        // environment has no client id.
        addCredentials(headers);
    }

    static void addCredentials(Map<String, String> headers) {
        MIBEnv env = MIBEnv.getInstance();
        if (env.getClientId() != null) {
            headers.put("client_id", env.getClientId());
            headers.put("client_secret", env.getClientSecret());
        }
    }

    protected abstract void deliverKeys(ArrayList<MIBKey> keys);

    protected abstract void deliverError(MIBException e);

    @Override
    protected void onResponse(Object response) throws JSONException {
        // Example: the body [] gives an empty list for deliverKeys. An empty body gives a
        // JSONObject, the cast fails, and deliverError gets a parse error.
        ArrayList<MIBKey> keys = new ArrayList<>();
        // A cast or JSON error is reported by MIBRequestAbstract.deliver
        try {
            JSONArray array = (JSONArray) response;
            for (int i = 0; i < array.length(); i++) {
                keys.add(new MIBKey(array.getJSONObject(i)));
            }
        } catch (ParseException e) {
            deliverError(new MIBException(MIBError.Name.MIB_API_JSON_PARSE_ERROR, String.valueOf(response), e));
            return;
        }
        deliverKeys(keys);
    }

    @Override
    protected void onErrorResponse(MIBException error) {
        deliverError(error);
    }
}
