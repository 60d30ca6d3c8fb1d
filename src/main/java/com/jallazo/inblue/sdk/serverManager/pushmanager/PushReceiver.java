/*
 * Turns push messages delivered as local broadcasts into RxJava streams. subscribe() registers a
 * receiver for the "incomingMessage" action, but only once something subscribes to it. Each
 * received intent's "pushBundle" extra is logged and routed by its action_type string to a
 * handler, which checks the required string fields and emits a typed value on one of four
 * PublishSubjects. Callers reach those subjects through the stream accessors, and a PublishSubject
 * gives each subscriber only the values emitted after it attaches, so a message that arrives
 * before anyone listens is lost. unsubscribe() removes the receiver and lets a later subscription
 * register it again.
 */
package com.jallazo.inblue.sdk.serverManager.pushmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.Callable;

/* package */ class PushReceiver {
    private static final String LOG_TAG = "IBL/InBlue.PushManager.BundleParser";

    /**
     * Bundle keys and action_type values expected in the pushBundle extra; the four action strings
     * are compared with case-sensitive String equality in dispatchPushMessage, so they must match
     * exactly.
     */
    private static final String ACTION_TYPE_KEY = "action_type";
    private static final String DEPLOYMENT_REQUEST_ACTION = "ta_deployment_request";
    private static final String AUTHORIZATION_ACTION = "ta_deployment_authorization";
    private static final String OPERATION_AVAILABLE_ACTION = "ta_operation_available";
    private static final String KEY_AVAILABLE_ACTION = "key_available";
    private static final String TA_DATA_KEY = "ta_data";
    private static final String CONSENT_KEY = "ta_consent";
    private static final String PLATFORM_TOKEN_KEY = "platform_token";


    /**
     * Keeps the receiver from being registered twice; subscribe() sets it and unsubscribe() clears
     * it.
     */
    private boolean receiverRegistered = false;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without the pushBundle extra is only logged, and nothing is emitted on any
            // stream.
            Bundle intentData = intent.getBundleExtra("pushBundle");
            if (intentData != null) {
                LogManager.d(LOG_TAG, "Push content: " + bundleToString(intentData));
                dispatchPushMessage(intentData);
            } else {
                LogManager.e(LOG_TAG, "No data in pushBundle intent!");
            }
        }
    };
    private PublishSubject<PlatformTokenHolder> deploymentSubject = PublishSubject.create();
    private PublishSubject<ConsentToken> authorizationSubject = PublishSubject.create();
    private PublishSubject<Boolean> operationAvailableSubject = PublishSubject.create();
    private PublishSubject<PlatformTokenWrapper> keyAvailableSubject = PublishSubject.create();

    PushReceiver() {
    }

    /**
     * Builds a dump for logging only, e.g. a bundle holding a=1 becomes "Bundle{ a => 1; }Bundle";
     * a null bundle returns null.
     */
    private static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Bundle{");
        for (String key : bundle.keySet()) {
            sb.append(" ").append(key).append(" => ").append(bundle.get(key)).append(";");
        }
        sb.append(" }Bundle");
        return sb.toString();
    }

    /**
     * A missing action_type and an unrecognised value are both logged and dropped, so no subject
     * sees the message.
     */
    private void dispatchPushMessage(Bundle intentExtras) {
        String actionType = intentExtras.getString(ACTION_TYPE_KEY);
        if (actionType == null) {
            LogManager.w(LOG_TAG, "No action_type field in Push Message, ignoring it!");
            return;
        }

        switch (actionType) {
            case DEPLOYMENT_REQUEST_ACTION:
                handleDeploymentRequest(intentExtras);
                break;
            case AUTHORIZATION_ACTION:
                handleAuthorization(intentExtras);
                break;
            case OPERATION_AVAILABLE_ACTION:
                handleOperationAvailable(intentExtras);
                break;
            case KEY_AVAILABLE_ACTION:
                handleKeyAvailable(intentExtras);
                break;
            default:
                LogManager.w(LOG_TAG, "Unknown Action Type: " + actionType);
        }
    }

    /**
     * Emits only when platform_token is present; otherwise the message is dropped after an error
     * log.
     */
    private void handleKeyAvailable(Bundle intentExtras) {
        String platformToken = intentExtras.getString(PLATFORM_TOKEN_KEY);
        if (platformToken == null) {
            LogManager.e(LOG_TAG, "No token in Push Message");
            return;
        }

        PlatformTokenWrapper keyAvailableWrapper = new PlatformTokenWrapper(platformToken);
        keyAvailableSubject.onNext(keyAvailableWrapper);
    }

    /**
     * Needs both platform_token and ta_consent. The token is checked first, so a message missing
     * both logs only the token error. ConsentToken takes the consent as its first argument and the
     * token as its second.
     */
    private void handleAuthorization(Bundle intentExtras) {
        String platformToken = intentExtras.getString(PLATFORM_TOKEN_KEY);
        if (platformToken == null) {
            LogManager.e(LOG_TAG, "No token in Push Message");
            return;
        }

        String consent = intentExtras.getString(CONSENT_KEY);
        if (consent == null) {
            LogManager.e(LOG_TAG, "No Consent in Push Message");
            return;
        }

        ConsentToken consentToken = new ConsentToken(consent, platformToken);
        authorizationSubject.onNext(consentToken);
    }

    Observable<ConsentToken> authorizationStream() {
        return authorizationSubject;
    }

    /**
     * Reads nothing from the bundle: every ta_operation_available message emits true, whatever
     * else it carries.
     */
    private void handleOperationAvailable(Bundle intentExtras) {
        operationAvailableSubject.onNext(true);
    }

    private void handleDeploymentRequest(Bundle intentExtras) {
        String platformToken = intentExtras.getString(PLATFORM_TOKEN_KEY);
        if (platformToken == null) {
            LogManager.e(LOG_TAG, "No token in Push Message");
            return;
        }

        PlatformTokenHolder ptHolder = new PlatformTokenHolder(platformToken);
        deploymentSubject.onNext(ptHolder);
    }

    /**
     * defer delays registration until subscription, so calling subscribe() without subscribing
     * registers nothing. Each subscription emits this instance once so callers can chain into the
     * stream accessors, and later subscriptions reuse the existing registration.
     */
    Observable<PushReceiver> subscribe(final Context context) {
        return Observable.defer(new Callable<ObservableSource<? extends PushReceiver>>() {
            @Override
            public Observable<PushReceiver> call() {
                if (!receiverRegistered) {
                    receiverRegistered = true;
                    LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("incomingMessage"));
                }
                return Observable.just(PushReceiver.this);
            }
        });
    }

    Observable<PlatformTokenHolder> deploymentRequests() {
        return deploymentSubject;
    }

    /**
     * Clearing the flag lets the next subscription register the receiver again.
     */
    void unsubscribe(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        receiverRegistered = false;
    }

    Observable<Boolean> operationAvailableStream() {
        return operationAvailableSubject;
    }
}
