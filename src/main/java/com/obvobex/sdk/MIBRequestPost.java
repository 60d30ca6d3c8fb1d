package com.obvobex.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for POST requests with a JSON body and a JSONObject response.
 */
public abstract class MIBRequestPost extends MIBRequestAbstract {

    /**
     * Implement this abstract method to get request response
     * @param response request response
     * @throws JSONException
     */
    protected abstract void onResponse(JSONObject response) throws JSONException;

    @Override
    protected void onResponse(Object response) throws JSONException {
        onResponse((JSONObject) response);
    }

    protected MIBRequestPost(Context context, String url) {
        // method 1: POST
        super(context, 1, url);
        MIBLog.logEnter(MIBRequestAbstract.REQUEST);
    }

    /**
     * Sends the request with the given JSON body.
     *
     * @param params json parameters to send
     * @param dontCache flag passed on to the default launch
     */
    public void launch(JSONObject params, boolean dontCache) {
        MIBLog.logEnter(MIBRequestAbstract.REQUEST);
        this.body = params;
        // Unlike the timeout and retry overload, this goes through launchDefault, which receives
        // the dontCache flag.
        super.launchDefault(dontCache);
    }

    /**
     * Sends the request with the given JSON body.
     *
     * @param params json parameters to send
     */
    public void launch(JSONObject params) {
        // Uses dontCache false.
        launch(params, false);
    }

    /**
     * Sends the request with the given JSON body, timeout and number of retries.
     *
     * @param params json parameters to send
     * @param timeout timeout of the request
     * @param numRetry number of retries
     */
    public void launch(JSONObject params, int timeout, int numRetry) {
        MIBLog.logEnter(MIBRequestAbstract.REQUEST);
        // params must not be null, because its toString is used in the log message.
        MIBLog.verbose(MIBRequestAbstract.REQUEST, "Call method MIBRequestPost.launch: " +
                ", data=" + params.toString() +
                ", timeout=" + timeout +
                ", numRetry=" + numRetry, false);

        this.body = params;
        super.launch(timeout, numRetry);
    }
}
