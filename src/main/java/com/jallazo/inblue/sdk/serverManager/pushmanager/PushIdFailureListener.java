/*
 * Handles failure of the FCM token task. It logs the exception, then, if no other outcome has set
 * the shared timedOut flag, sets it, cancels the timeout and fails the Observable with
 * FCM_PUSH_INIT_FAIL, carrying the exception as cause.
 */
package com.jallazo.inblue.sdk.serverManager.pushmanager;

import com.google.android.gms.tasks.OnFailureListener;
import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.utils.DelayedTask;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.ObservableEmitter;

class PushIdFailureListener implements OnFailureListener {
    final PushIdSubscriber subscriber;
    final DelayedTask delayedTask;
    final ObservableEmitter emitter;

    PushIdFailureListener(PushIdSubscriber subscriber, DelayedTask delayedTask, ObservableEmitter emitter) {
        this.subscriber = subscriber;
        this.delayedTask = delayedTask;
        this.emitter = emitter;
    }

    @Override
    public void onFailure(Exception exception) {
        // Logging happens before the flag check, so a failure that arrives after the timeout is
        // still recorded in the log.
        LogManager.e("IBL/FireBaseCloudMessagingRegistration", "Fail to get FCM push id", exception);
        if (subscriber.timedOut) return;

        subscriber.timedOut = true;
        delayedTask.cancel();
        emitter.onError(new InBlueLib.IBException(InBlueLibError.FCM_PUSH_INIT_FAIL, "The FCM service initialisation has failed.", exception));
    }
}
