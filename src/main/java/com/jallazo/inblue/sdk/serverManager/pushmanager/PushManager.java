package com.jallazo.inblue.sdk.serverManager.pushmanager;

import android.content.Context;

import com.jallazo.inblue.sdk.lib.TrustedAppState;
import com.jallazo.inblue.sdk.serverManager.platform.SecurePlatformManager;
import com.jallazo.inblue.sdk.service.InBlueService;
import com.jallazo.inblue.sdk.utils.PersistentStore;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

/**
 * Lazily created singleton; getInstance has no synchronization, so first use is assumed to happen
 * on one thread.
 */
public final class PushManager {

    static final String logTag = "IBL/PushManager";

    private static PushManager instance = null;
    private final PushReceiver registration;
    private Throwable initError;
    private String pushId;

    private PushManager() {
        registration = new PushReceiver();
    }

    public static PushManager getInstance() {
        if (instance == null)
            instance = new PushManager();
        return instance;
    }

    /**
     * Initialize the push notification
     *
     * @return observable passing {@link PushManager}
     */
    public Observable<PushManager> initialize(Context context) {
        LogManager.d(logTag, "Initializing PushManager... ");
        Observable<PushManager> observable;
        // FCM push is only used when the secure platform is supported
        if (SecurePlatformManager.isSupported()) {
            // Initialise the error to null
            initError = null;
            observable = registration.subscribe(context).flatMap(new Function<PushReceiver, Observable<String>>() {
                @Override
                public Observable<String> apply(PushReceiver pushReceiver) {
                    return FcmRegistration.requestPushId();
                }
            }).flatMap(new Function<String, Observable<PushManager>>() {
                @Override
                public Observable<PushManager> apply(String pushId) {
                    PushManager.this.pushId = pushId;
                    return Observable.just(PushManager.this);
                }
            }).onErrorReturn(new Function<Throwable, PushManager>() {
                @Override
                public PushManager apply(Throwable throwable) throws Exception {
                    // Ignore the error when the TA is already installed
                    if (TrustedAppState.READY == InBlueService.getSdkState()) {
                        LogManager.d(logTag, "Cannot get FCM token but the TA is installed => ignore the error");
                    } else {
                        initError = throwable;
                    }
                    return PushManager.this;
                }
            });
        } else {
            observable = Observable.just(this);
        }
        // Subscription work, including the cache read, runs on the io scheduler.
        return observable.subscribeOn(Schedulers.io());
    }

    /**
     * Reset the registration
     */
    public void reset(Context context) {
        registration.unsubscribe(context);
    }

    /**
     * @return the push id, null until it has been retrieved or set
     */
    public String getPushId() {
        return pushId;
    }

    /**
     * @return the error which occurs during initialisation or null if none
     */
    public Throwable getInitError() {
        return initError;
    }

    /**
     * Writes both cache and field so the next requestPushId finds this id in the cache.
     */
    public void setPushId(String pushId) {
        LogManager.d(logTag, "Update cache with new FCM push id");
        PersistentStore.putString("fcm_push_id", pushId);
        this.pushId = pushId;
    }

    /**
     * Stream of the platform registration status
     *
     * @return Observable raising true when the secure platform is not supported
     */
    public Observable<Boolean> checkRegistrationObservable() {
        if (SecurePlatformManager.isSupported()) {
            return registration.operationAvailableStream();
        } else {
            // defer creates a fresh single-value stream for each subscriber.
            return Observable.defer(new Callable<ObservableSource<? extends Boolean>>() {
                @Override
                public Observable<Boolean> call() {
                    return Observable.just(Boolean.TRUE);
                }
            });
        }
    }

    /**
     * Observable of consent tokens, a default one when the secure platform is not supported
     */
    public Observable<ConsentToken> getConsentObservable() {
        if (SecurePlatformManager.isSupported()) {
            return registration.authorizationStream();
        } else {
            return Observable.defer(new Callable<ObservableSource<? extends ConsentToken>>() {
                @Override
                public Observable<ConsentToken> call() {
                    // Placeholder values satisfy the constructor's non-null checks when the
                    // platform is unsupported.
                    return Observable.just(new ConsentToken("00", ""));
                }
            });
        }
    }

    /**
     * Observable of platform tokens, an empty one when the secure platform is not supported
     */
    public Observable<PlatformTokenHolder> getPlatformTokenObservable() {
        if (SecurePlatformManager.isSupported()) {
            return registration.deploymentRequests();
        } else {
            return Observable.defer(new Callable<ObservableSource<? extends PlatformTokenHolder>>() {
                @Override
                public Observable<PlatformTokenHolder> call() {
                    // Empty string, not null, because the holder rejects null.
                    return Observable.just(new PlatformTokenHolder(""));
                }
            });
        }
    }


}
