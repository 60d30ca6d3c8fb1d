/*
 * Base class for PATCH requests using method code 7. Each launch variant stores the JSON body and
 * then starts the request through the base class, and the untyped response is cast to the typed
 * onResponse.
 */
package com.obvobex.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MIBRequestPatch extends MIBRequestAbstract {

    /**
     * Implement this method to get request response
     * @param response request response
     * @throws JSONException
     */
    protected abstract void onResponse(JSONObject response) throws JSONException;

    @Override
    protected void onResponse(Object response) throws JSONException {
        onResponse((JSONObject) response);
    }

    protected MIBRequestPatch(Context context, String url) {
        // method 7: PATCH
        super(context, 7, url);
        MIBLog.logEnter(MIBRequestAbstract.REQUEST);
    }

    public void launch(JSONObject params) {
        MIBLog.logEnter(MIBRequestAbstract.REQUEST);
        MIBLog.verbose(MIBRequestAbstract.REQUEST, "call method MIBRequestPatch.launch: " +
                ", data=" + params.toString());

        // The body must be set before super.launch so the request carries it; a null params throws
        // a NullPointerException in the log line above before any request is sent.
        this.body = params;
        super.launch();
    }

    public void launch(JSONObject params, int timeout, int retry) {
        MIBLog.logEnter(MIBRequestAbstract.REQUEST);
        MIBLog.verbose(MIBRequestAbstract.REQUEST, "call method MIBRequestPatch.launch: " +
                ", data=" + params.toString() +
                ", numRetry=" + retry);

        this.body = params;
        super.launch(timeout, retry);
    }
}
