// Stand-in for the Firebase Cloud Messaging client (firebase-messaging's FirebaseMessagingService):
// the base of the app's messaging service, which FirebaseMessaging.deliver creates and hands each
// push. Only the members the project calls.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Extends Service directly; the library's class extends its own EnhancedIntentService.
 */
public class FirebaseMessagingService extends Service {

    /** Called with each data message sent to this app instance. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Called when the registration token of this app instance changes. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
