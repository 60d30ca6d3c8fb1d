/*
 * Handles cancellation of the FCM token task by failing the push id Observable with
 * FCM_PUSH_INIT_FAIL, unless the success, failure or timeout path has already finished the
 * request.
 */
package com.jallazo.inblue.sdk.serverManager.pushmanager;

import com.google.android.gms.tasks.OnCanceledListener;
import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.utils.DelayedTask;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.ObservableEmitter;

class PushIdCancelListener implements OnCanceledListener {
    final PushIdSubscriber subscriber;
    final DelayedTask delayedTask;
    final ObservableEmitter emitter;

    PushIdCancelListener(PushIdSubscriber subscriber, DelayedTask delayedTask, ObservableEmitter emitter) {
        this.subscriber = subscriber;
        this.delayedTask = delayedTask;
        this.emitter = emitter;
    }

    @Override
    public void onCanceled() {
        LogManager.e("IBL/FireBaseCloudMessagingRegistration", "FCM push id request has been canceled");

        // Returns early when another outcome has already set the shared timedOut flag, which the
        // success, failure and timeout handlers also check and set.
        if (subscriber.timedOut) return;

        subscriber.timedOut = true;
        delayedTask.cancel();
        emitter.onError(new InBlueLib.IBException(InBlueLibError.FCM_PUSH_INIT_FAIL, "The FCM service initialisation has been canceled.", null));
    }
}
