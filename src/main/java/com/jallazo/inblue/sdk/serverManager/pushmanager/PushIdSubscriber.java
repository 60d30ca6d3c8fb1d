/*
 * Produces the FCM push id for an Observable subscriber, from the persistent cache when present,
 * otherwise from FirebaseMessaging with a 5000 ms timeout. The success, failure, cancel and
 * timeout handlers all share this subscriber's timedOut flag and the same DelayedTask, so
 * whichever finishes first can set the flag and cancel the timer.
 */
package com.jallazo.inblue.sdk.serverManager.pushmanager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jallazo.inblue.sdk.utils.DelayedTask;
import com.jallazo.inblue.sdk.utils.PersistentStore;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

class PushIdSubscriber implements ObservableOnSubscribe<String> {

    /**
     * Set by whichever outcome finishes first, success included, not only by a timeout; it is
     * never reset to false.
     */
    boolean timedOut = false;

    @Override
    public void subscribe(final ObservableEmitter<String> emitter) {
        String fcmPushId = PersistentStore.getStringOrNull("fcm_push_id");
        // Null and the empty string both count as no cached id.
        if(fcmPushId != null && !"".equals(fcmPushId)) {
            LogManager.d("IBL/FireBaseCloudMessagingRegistration", "FCM push id found in cache");
            emitter.onNext(fcmPushId);
        } else {
            Task<String> tokenTask = FirebaseMessaging.getInstance().getToken();
            LogManager.d("IBL/FireBaseCloudMessagingRegistration", "No FCM push id in cache. Wait for it from FCM server");
            // Raise an error if the push id is not received within 5 seconds
            DelayedTask timeoutTask = new DelayedTask(new TimeoutTask(this, emitter), 5000L);
            tokenTask.addOnSuccessListener(new PushIdSuccessListener(this, timeoutTask, emitter));
            tokenTask.addOnFailureListener(new PushIdFailureListener(this, timeoutTask, emitter));
            tokenTask.addOnCanceledListener(new PushIdCancelListener(this, timeoutTask, emitter));
        }
    }
}
