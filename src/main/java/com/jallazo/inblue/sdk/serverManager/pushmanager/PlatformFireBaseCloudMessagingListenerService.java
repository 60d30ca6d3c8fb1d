/*
 * Receives FCM callbacks. Data messages are rebroadcast inside the app through
 * LocalBroadcastManager with action PushConstants.incomingMessageAction and the payload as a
 * Bundle under pushBundleExtra. New tokens go to PushManager, which caches them under fcm_push_id
 * and keeps them in memory.
 */
package com.jallazo.inblue.sdk.serverManager.pushmanager;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import java.util.Map;

public final class PlatformFireBaseCloudMessagingListenerService extends FirebaseMessagingService {

    private static final String logTag = "IBL/PlatformFireBaseCloudMessagingListenerService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LogManager.d(logTag, "FCM message received from " + remoteMessage.getFrom());

        Map<String, String> data = remoteMessage.getData();
        if (data != null) {
            // Each data entry is copied as a string extra so receivers can read it from the
            // Intent; the Gson JSON below is used only for the log.
            Bundle notification = new Bundle();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                notification.putString(entry.getKey(), entry.getValue());
            }

            String notificationAsJson = new Gson().toJson(data);

            LogManager.d(logTag, "FCM remote message received " + ((notificationAsJson == null) ? "Empty message" : notificationAsJson));

            Intent intent = new Intent(PushConstants.incomingMessageAction);
            intent.putExtra(PushConstants.pushBundleExtra, notification);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    public void onNewToken(String id) {
        LogManager.d(logTag, "New FCM push id received");
        // Keeps the cache current so later push id requests take the cached path in
        // PushIdSubscriber.
        PushManager.getInstance().setPushId(id);
    }

}
