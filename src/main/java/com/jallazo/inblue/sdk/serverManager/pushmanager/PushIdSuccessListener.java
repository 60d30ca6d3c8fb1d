/*
 * Handles a push id from the FCM token task. It caches the id under fcm_push_id, then, if no other
 * outcome has finished the request, sets the shared flag, cancels the timeout and emits the id.
 */
package com.jallazo.inblue.sdk.serverManager.pushmanager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.jallazo.inblue.sdk.utils.DelayedTask;
import com.jallazo.inblue.sdk.utils.PersistentStore;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.ObservableEmitter;

class PushIdSuccessListener implements OnSuccessListener<String> {
    final PushIdSubscriber subscriber;
    final DelayedTask delayedTask;
    final ObservableEmitter emitter;

    PushIdSuccessListener(PushIdSubscriber subscriber, DelayedTask delayedTask, ObservableEmitter emitter) {
        this.subscriber = subscriber;
        this.delayedTask = delayedTask;
        this.emitter = emitter;
    }

    @Override
    public void onSuccess(String fcmPushId) {
        LogManager.d("IBL/FireBaseCloudMessagingRegistration", "FCM push id received: " + fcmPushId);

        // Store the received push id
        LogManager.d("IBL/FireBaseCloudMessagingRegistration", "Put FCM push id in cache: " + fcmPushId);
        // Caching comes before the flag check. An id that arrives late, say at 6000 ms after a
        // 5000 ms timeout has already failed the request, is still stored, and the next request
        // returns it from the cache.
        PersistentStore.putString("fcm_push_id", fcmPushId);

        if (subscriber.timedOut) {
            LogManager.w("IBL/FireBaseCloudMessagingRegistration", "Do not start the initialisation because a time out has been already raised.");
            return;
        }

        subscriber.timedOut = true;
        delayedTask.cancel();
        emitter.onNext(fcmPushId);
    }
}
