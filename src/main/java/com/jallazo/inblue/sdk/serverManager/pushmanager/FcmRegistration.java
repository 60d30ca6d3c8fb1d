/*
 * Non-instantiable holder of requestPushId, which wraps the FCM push id lookup in an Observable.
 */
package com.jallazo.inblue.sdk.serverManager.pushmanager;

import io.reactivex.Observable;

final class FcmRegistration {

    private static final String logTag = "IBL/FireBaseCloudMessagingRegistration";
    private static final int timeoutMillis = 5000; // 5 sec.

    /**
     * private constructor to prohibit call to constructor.
     */
    private FcmRegistration() {
        super();
    }


    /**
     * Each call makes a new PushIdSubscriber, so its completion flag starts false.
     */
    static Observable<String> requestPushId() {
        return Observable.create(new PushIdSubscriber());
    }

}
