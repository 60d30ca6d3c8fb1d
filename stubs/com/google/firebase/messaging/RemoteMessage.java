// Stand-in for the Firebase Cloud Messaging client (firebase-messaging's RemoteMessage): a data
// message as FirebaseMessaging.deliver hands it to the app. Only the members the project calls.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    /** Sender id of the messages deliver sends. */
    static final String SENDER = "fcm-stand-in";

    private final String from;
    private final Map<String, String> data;

    RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data == null ? Collections.<String, String>emptyMap() : Collections.unmodifiableMap(new HashMap<>(data));
    }

    /**
     * Every delivered message carries the fixed SENDER here, where FCM gives the sender id of the
     * sending project.
     */
    public String getFrom() {
        return from;
    }

    /** The data payload: key and value pairs, empty when the message carries none. */
    public Map<String, String> getData() {
        return data;
    }

    @Override
    public String toString() {
        return "RemoteMessage{from=" + from + ", data=" + data + "}";
    }
}
