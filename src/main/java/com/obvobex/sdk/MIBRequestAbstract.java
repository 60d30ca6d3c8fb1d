/*
 * Builds an OkHttp request from a method code, a URL, headers and an optional JSON body, and sends
 * it asynchronously. The result becomes either a parsed JSON value or an MIBException. A call that
 * failed on the network can be sent again as a clone of itself. Every outcome is posted to the
 * main thread through deliver, which drops it once cancelRequest has set the cancelled flag.
 * Subclasses fill body and headers before launch and implement the two callbacks.
 */
package com.obvobex.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the SDK's HTTP requests: sends one JSON request and delivers, on the main thread and
 * exactly once per launch, the parsed answer (JSONObject, or JSONArray for a "[" body) to
 * onResponse or the failure to onErrorResponse. Unless cancelled: then nothing is delivered.
 * <p/>
 * It logs only with trace and verbose, which the remote log never stores, so an upload of the
 * remote log does not queue new lines.
 */
public abstract class MIBRequestAbstract {

    static final String REQUEST = "MIBRequest";

    /**
     * One shared client; each launch derives its own client through newBuilder, which keeps this
     * client's pool and dispatcher but sets its own call timeout.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Indexed by the method code: 0 GET, 1 POST, 7 PATCH.
     */
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};
    private static final int DEFAULT_TIMEOUT_MS = 30000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int method;
    private final String url;
    /**
     * The JSON body of a POST or PATCH; null sends "{}".
     */
    protected JSONObject body;
    /**
     * Headers added to the JSON Accept and Content-Type ones.
     */
    protected final Map<String, String> headers = new HashMap<>();
    /**
     * The call now running; each retry replaces it with a clone, so cancelRequest cancels the live
     * one. Volatile because OkHttp threads write it and callers read it.
     */
    private volatile Call call;
    private volatile boolean cancelled;

    protected MIBRequestAbstract(Context context, int method, String url) {
        this.method = method;
        this.url = url;
    }

    /**
     * The answer: a JSONObject, or a JSONArray when the body is a JSON array. A JSONException
     * thrown here is delivered to onErrorResponse.
     */
    protected abstract void onResponse(Object response) throws JSONException;

    protected abstract void onErrorResponse(MIBException error);

    /**
     * Sends with the default timeout (30 s) and no retry.
     */
    public void launch() {
        launch(DEFAULT_TIMEOUT_MS, 0);
    }

    /**
     * OkHttp keeps no response cache here, so there is no cached answer for dontCache to skip.
     */
    void launchDefault(boolean dontCache) {
        launch(DEFAULT_TIMEOUT_MS, 0);
    }

    /**
     * @param timeout the whole call's time limit in ms
     * @param retry   how many times a call that failed on the network is sent again
     */
    public void launch(int timeout, final int retry) {
        MIBLog.verbose(REQUEST, METHODS[method] + " " + url, false);
        // Cleared at each launch, so an object that was cancelled can be launched again.
        cancelled = false;
        Request request;
        try {
            Request.Builder builder = new Request.Builder().url(url).header("Accept", "application/json");
            for (Map.Entry<String, String> header : headers.entrySet())
                builder.header(header.getKey(), header.getValue());
            // Method code 0 (GET) gets no request body, since OkHttp refuses one for GET; every
            // other code gets the JSON body.
            request = builder.method(METHODS[method], method == 0 ? null
                    : RequestBody.create(JSON, body != null ? body.toString() : "{}")).build();
        } catch (RuntimeException e) {
            // A null or malformed url
            deliver(new MIBException(MIBError.Name.MIB_API_ERROR, url, e));
            return;
        }

        // callTimeout bounds the whole call, from connecting to reading the body; a retry's clone
        // keeps the same client, so each attempt gets its own full limit.
        call = client.newBuilder().callTimeout(timeout, TimeUnit.MILLISECONDS).build().newCall(request);
        call.enqueue(new okhttp3.Callback() {
            // Counts down across attempts. Example: retry 2 gives up to three sends; the failures
            // leave 1, then 0, and the third failure is delivered.
            private int retriesLeft = retry;

            @Override
            public void onFailure(Call failed, IOException e) {
                // A cancelled call is not sent again; its failure still goes to deliver, which
                // drops it.
                if (retriesLeft-- > 0 && !cancelled) {
                    // An OkHttp call runs only once, so a retry enqueues a clone with this same
                    // callback, which keeps retriesLeft.
                    call = failed.clone();
                    call.enqueue(this);
                    return;
                }
                // Timeouts surface as InterruptedIOException (SocketTimeoutException is one). A
                // host that does not resolve or refuses the connection gives a connection error,
                // and any other IOException a network error.
                MIBError.Name name = e instanceof InterruptedIOException ? MIBError.Name.MIB_API_TIMEOUT_ERROR
                        : e instanceof UnknownHostException || e instanceof ConnectException
                        ? MIBError.Name.MIB_API_CONNECTION_ERROR : MIBError.Name.MIB_API_NETWORK_ERROR;
                deliver(new MIBException(name, url, e));
            }

            @Override
            public void onResponse(Call done, Response response) throws IOException {
                // string() reads the whole body and closes it; the text is kept for the error or
                // parse message.
                String text = response.body().string();
                MIBLog.verbose(REQUEST, response.code() + " " + url + " " + text, false);
                // Any status outside 200..299 goes out as MIBExceptionApi with the raw body,
                // unparsed.
                if (!response.isSuccessful()) {
                    deliver(new MIBExceptionApi(response.code(), text));
                    return;
                }
                try {
                    String trimmed = text.trim();
                    // Example: a body of only whitespace gives an empty JSONObject, and " [1]"
                    // trims to a text starting with "[" and gives a JSONArray. Anything else must
                    // parse as an object, or it becomes a parse error carrying the raw text.
                    deliver(trimmed.isEmpty() ? new JSONObject()
                            : trimmed.startsWith("[") ? new JSONArray(trimmed) : new JSONObject(trimmed));
                } catch (JSONException e) {
                    deliver(new MIBException(MIBError.Name.MIB_API_JSON_PARSE_ERROR, text, e));
                }
            }
        });
    }

    /**
     * After this, no callback of the running launch is delivered.
     */
    void cancelRequest() {
        cancelled = true;
        // Copied to a local because a retry may swap the field between the null check and the
        // cancel.
        Call running = call;
        if (running != null)
            running.cancel();
    }

    private void deliver(final Object outcome) {
        // Posting to the main looper runs the subclass callbacks on the main thread, one at a
        // time, whatever OkHttp thread produced the outcome.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Tested when the runnable runs, not when it was posted, so an outcome already
                // queued before cancelRequest is dropped too.
                if (cancelled)
                    return;
                if (outcome instanceof MIBException) {
                    onErrorResponse((MIBException) outcome);
                    return;
                }
                try {
                    onResponse(outcome);
                } catch (JSONException | ClassCastException e) {
                    // A subclass that reads a JSONObject got an array, or could not read the answer
                    onErrorResponse(new MIBException(MIBError.Name.MIB_API_JSON_PARSE_ERROR, outcome.toString(), e));
                }
            }
        });
    }
}
