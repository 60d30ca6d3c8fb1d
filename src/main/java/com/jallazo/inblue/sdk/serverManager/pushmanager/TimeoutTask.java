/*
 * Runs when the 5000 ms delay set up by PushIdSubscriber elapses. If no other outcome has set the
 * shared timedOut flag, it sets the flag and fails the Observable with FCM_PUSH_INIT_FAIL.
 */
package com.jallazo.inblue.sdk.serverManager.pushmanager;

import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.ObservableEmitter;

class TimeoutTask implements Runnable {
    final PushIdSubscriber subscriber;
    final ObservableEmitter emitter;

    TimeoutTask(PushIdSubscriber subscriber, ObservableEmitter emitter) {
        this.subscriber = subscriber;
        this.emitter = emitter;
    }

    @Override
    public void run() {
        // If success, failure or cancel got there first, the timer firing does nothing.
        if (subscriber.timedOut) return;

        subscriber.timedOut = true;
        LogManager.d("IBL/FireBaseCloudMessagingRegistration", "FCM push id hasn't been received after 5000ms => timeout");
        emitter.onError(new InBlueLib.IBException(InBlueLibError.FCM_PUSH_INIT_FAIL, "The FCM push id hasn't been received in time", null));
    }
}
