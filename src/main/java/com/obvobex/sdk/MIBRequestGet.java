/*
 * Base class for GET requests: it passes method code 0 to MIBRequestAbstract and forwards the
 * untyped response to the typed onResponse that subclasses implement. The launch overrides only
 * log the call and then hand off to the base class.
 */
package com.obvobex.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MIBRequestGet extends MIBRequestAbstract {

    /**
     * Implement this method to get request response
     * @param response request response
     * @throws JSONException
     */
    protected abstract void onResponse(JSONObject response) throws JSONException;

    @Override
    protected void onResponse(Object response) throws JSONException {
        // The cast throws a ClassCastException if the base class delivers anything other than a
        // JSONObject.
        onResponse((JSONObject) response);
    }

    protected MIBRequestGet(Context context, String url) {

        // method 0: GET
        super(context, 0, url);
        MIBLog.logEnter(MIBRequestAbstract.REQUEST);
    }

    @Override
    public void launch() {
        MIBLog.logEnter(MIBRequestAbstract.REQUEST);
        MIBLog.verbose(MIBRequestAbstract.REQUEST, "call method MIBRequestGet.launch");
        super.launch();
    }

    @Override
    public void launch(int timeout, int retry) {
        MIBLog.logEnter(MIBRequestAbstract.REQUEST);
        MIBLog.verbose(MIBRequestAbstract.REQUEST, "call method MIBRequestGet.launch: " +
                ", timeout=" + timeout +
                ", numRetry=" + retry);
        super.launch(timeout, retry);
    }
}
