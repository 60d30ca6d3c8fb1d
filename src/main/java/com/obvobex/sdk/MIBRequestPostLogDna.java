/*
 * Builds a log-ingest POST. Its URL carries the device name and the tags as query parameters, and
 * the apikey header carries the fixed ingestion key.
 */
package com.obvobex.sdk;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;

import okhttp3.HttpUrl;

/**
 * Posts a batch of remote log lines, {"lines":[...]}, to the log server's ingest endpoint: this
 * device's name and the tags go in the query, the ingestion key in the "apikey" header.
 */
abstract class MIBRequestPostLogDna extends MIBRequestPost {

    /**
     * The log server's ingest endpoint. A setting: a test points it at a local server.
     */
    static String logServerUrl = "https://logs.mib.example/logs/ingest";
    static final String INGESTION_KEY = "mib-sdk-android-ingest";

    MIBRequestPostLogDna(Context ctx, ArrayList<String> tags) {
        // HttpUrl.get throws IllegalArgumentException when logServerUrl is not an http(s) URL. The
        // tags [a, b] become the single tags value "a,b", and an empty list gives an empty value.
        super(ctx, HttpUrl.get(logServerUrl).newBuilder()
                .addQueryParameter("hostname", Build.DEVICE)
                .addQueryParameter("tags", TextUtils.join(",", tags))
                .build().toString());
        headers.put("apikey", INGESTION_KEY);
    }
}
