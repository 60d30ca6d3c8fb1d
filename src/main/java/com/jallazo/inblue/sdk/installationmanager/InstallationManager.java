/*
 * Coordinates getting a TA onto the secure element and keeping it supplied with operations from
 * the platform server. Tokens and consents pushed through PushManager trigger registration with
 * SecurePlatformManager, consent installation through TeeManager, and a deployment
 * acknowledgement. That acknowledgement's reply, like each later poll, feeds processTaOperations,
 * which applies one operation on the secure element and reports its status back until the server
 * answers that none is left. Progress goes out on PublishSubjects for state, errors, installation
 * info, operation availability and key status. The gating logic reads currentState, which only
 * setState changes, plus the flags installingTa and operationInProgress, and nothing is watched
 * until initialize() is subscribed.
 */
package com.jallazo.inblue.sdk.installationmanager;

import android.content.Context;
import android.util.Pair;

import com.obvobex.secure.sdk.SecureCore;
import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.lib.TrustedAppState;
import com.jallazo.inblue.sdk.serverManager.platform.IBApiException;
import com.jallazo.inblue.sdk.serverManager.platform.SecurePlatformManager;
import com.jallazo.inblue.sdk.serverManager.platform.model.ConsentFromPlatform;
import com.jallazo.inblue.sdk.serverManager.platform.model.ConsentFromSmartphone;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformRegistrationData;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformToken;
import com.jallazo.inblue.sdk.serverManager.platform.model.TaOperationFromPlatform;
import com.jallazo.inblue.sdk.serverManager.pushmanager.ConsentToken;
import com.jallazo.inblue.sdk.serverManager.pushmanager.PlatformTokenHolder;
import com.jallazo.inblue.sdk.serverManager.pushmanager.PushManager;
import com.jallazo.inblue.sdk.utils.DelayedTask;
import com.jallazo.inblue.sdk.utils.PersistentStore;
import com.jallazo.inblue.sdk.virtualkeymanager.Consent;
import com.jallazo.inblue.sdk.virtualkeymanager.TaOperation;
import com.jallazo.inblue.sdk.virtualkeymanager.TeeManager;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyService;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

import java.util.Date;
import java.util.concurrent.Callable;

/**
 * Registration, acknowledgements, update checks and polling all return early when
 * SecurePlatformManager.isSupported() is false; in that case handleStateUpdate moves a successful
 * install straight to READY instead of acknowledging it.
 */
public class InstallationManager {

    static final String LOG_TAG = "IBL/InstallationManager";

    /**
     * Static, so shared by every instance; each failure path and the state timeout overwrite it
     * and nothing here resets it to null, so getLastError may return an error from an earlier,
     * finished attempt.
     */
    private static Throwable lastError;
    private final PushManager pushManager;
    private final SecurePlatformManager platformService;
    private final TeeManager secureElement;

    /**
     * Null until the first setState call and written only by setState, so an emission on
     * stateSubject alone leaves it unchanged; the checks in handleTaConsent, pollTaOperation,
     * watchPlatformToken and handleTaDeploymentToken keep seeing the last value passed to
     * setState.
     */
    private TrustedAppState currentState;
    /**
     * PublishSubject replays nothing: a subscriber that attaches after a state, error or info
     * emission misses it, so consumers need to subscribe before initialize() is subscribed.
     */
    private final PublishSubject<TrustedAppState> stateSubject;
    private final PublishSubject<InBlueLibError> errorSubject;
    private final PublishSubject<Boolean> taOperationAvailableSubject;
    private final PublishSubject<InBlueLib.KeyStatus> keyStatusSubject;
    private final PublishSubject<Boolean> updateSubject;
    private final PublishSubject<TaInstallationInfo> installationInfoSubject;

    /**
     * Guards pollTaOperation against starting a second request while one is pending; set there and
     * cleared by the map step in processTaOperations and by the operation observer's onNext,
     * onError and onComplete.
     */
    private boolean operationInProgress = false;
    /**
     * Set only by provideConsentToTa when an install starts; several failure handlers emit
     * TA_ERROR only while it is true, so errors outside an installation are logged without a state
     * change.
     */
    private boolean installingTa = false;
    private boolean taUpdateBlocked = false;
    /**
     * Set by requestKeyStorageUpdate and consumed by notifyKeyStorageUpdate, so several requests
     * before one notify yield a single key status emission.
     */
    private boolean keyStorageUpdatePending = false;
    private TaInstallationInfo installationInfo;

    /**
     * String form of the latest consent, set by provideConsentToTa or requestConsent or seeded by
     * the constructor; the acknowledgement handlers copy it into installationInfo only after the
     * server has answered.
     */
    private String consent;
    /**
     * Each request observer below arms a DelayedTask in onSubscribe with 30 * 1000 = 30000 as its
     * delay and turns its expiry into a NETWORK_TIME_OUT error through that observer's own
     * onError.
     */
    private static final int REQUEST_TIMEOUT_SEC = 30;
    /**
     * Used by setState: 40 * 1000 = 40000 passes before a state that was not followed by another
     * setState call is reported as timed out.
     */
    private static final int STATE_TIMEOUT_SEC = 40;
    /**
     * At most one state timer is pending; setState cancels the previous one before arming another,
     * and the timer clears this field itself when it fires.
     */
    private DelayedTask stateTimeout = null;


    /**
     * Subjects are created here, but no watcher starts until initialize() is subscribed. A null
     * installationInfo gives a fresh record whose deployment code is -1 and whose consent is null;
     * otherwise the manager's consent field is seeded from the saved record.
     */
    public InstallationManager(PushManager pushManager, TeeManager secureElement, SecurePlatformManager platformService, TaInstallationInfo installationInfo) {
        this.pushManager = pushManager;
        this.secureElement = secureElement;
        this.platformService = platformService;
        this.stateSubject = PublishSubject.create();
        this.errorSubject = PublishSubject.create();
        this.taOperationAvailableSubject = PublishSubject.create();
        this.keyStatusSubject = PublishSubject.create();
        this.updateSubject = PublishSubject.create();
        this.installationInfoSubject = PublishSubject.create();

        if (installationInfo == null) {
            this.installationInfo = new TaInstallationInfo();
        } else {
            this.installationInfo = installationInfo;
            this.consent = installationInfo.consent;
        }
    }

    /**
     * Terminal subscriber of the zip built in watchConsentAndToken. The real work runs inside the
     * zip function, so onNext only records that a pair arrived; once done is set, a later error
     * from either source is dropped without any state change.
     */
    private Observer<PlatformToken> createAuthorizationObserver() {
        return new Observer<PlatformToken>() {
            boolean done = false;

            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(PlatformToken authorizationToken) {
                if (done) {
                    return;
                }

                done = true;
            }

            @Override
            public void onError(Throwable e) {
                if (done) {
                    return;
                }

                done = true;

                LogManager.e(LOG_TAG, "deployment Authorizations Observable Error: " + e.getMessage());

                // The error kind is emitted before TA_ERROR, so error subscribers receive the
                // cause before state subscribers react.
                lastError = e;
                setInstallingTa(false);
                getErrorSubject().onNext(InBlueLibError.TA_DEPLOYMENT);
                getStateSubject().onNext(TrustedAppState.TA_ERROR);
            }

            @Override
            public void onComplete() {
                LogManager.w(LOG_TAG, "deployment Authorizations Observable shouldn't Complete");
            }
        };

    }

    /**
     * Each holder pushed by PushManager becomes one PlatformToken; nothing is filtered, so every
     * repeated push reaches watchPlatformToken.
     */
    private Observable<PlatformToken> waitForPlatformToken() {
        LogManager.d(LOG_TAG, "Wait for PlatformToken...");
        return pushManager.getPlatformTokenObservable()
                .map(new Function<PlatformTokenHolder, PlatformToken>() {
                    @Override
                    public PlatformToken apply(final PlatformTokenHolder platformPushData) {
                        LogManager.i(LOG_TAG, "Platform token received");
                        return toPlatformToken(platformPushData);
                    }
                });
    }

    /**
     * Convert the Platform push data to a PlatformToken
     *
     * @param platformPushData Data from the platform push
     * @return PlatformToken
     */
    private PlatformToken toPlatformToken(final PlatformTokenHolder platformPushData) {
        LogManager.d(LOG_TAG, "platformPushData received");
        return new PlatformToken(platformPushData.getPlatformToken());
    }


    /**
     * Mutable record of one deployment attempt. The same instance is sent through
     * installationInfoSubject every time, so subscribers hold a reference that later setter calls
     * keep changing.
     */
    public static class TaInstallationInfo {
        /**
         * -1 means no deployment is pending: handleTaDeploymentToken starts a new registration on
         * -1 and acknowledges otherwise. handleStateUpdate replaces it with the progress percent,
         * handleTaConsent with 0, and a successful deployment acknowledgement restores -1.
         */
        private static final int DEFAULT_TA_DEPLOYMENT_CODE = -1;

        private String teeVersion = null;
        private String consent = null;
        private Date consentRequestTimestamp = null;
        private Date taInstallationBeginTimestamp = null;
        private Date taDownloadEndTimestamp = null;
        private Date taInstallationEndTimestamp = null;
        private boolean taDeploymentRequestPushUsed = false;
        private boolean taDeploymentAuthorizationPushUsed = false;

        private int taDeploymentCode = DEFAULT_TA_DEPLOYMENT_CODE;

        public String getConsent() {
            return consent;
        }

        public Date getConsentRequestTimestamp() {
            return consentRequestTimestamp;
        }

        public int getTaDeploymentCode() {
            return taDeploymentCode;
        }

        public Date getTaDownloadEndTimestamp() {
            return taDownloadEndTimestamp;
        }

        public Date getTaInstallationBeginTimestamp() {
            return taInstallationBeginTimestamp;
        }

        public Date getTaInstallationEndTimestamp() {
            return taInstallationEndTimestamp;
        }

        public String getTeeVersion() {
            return teeVersion;
        }

        public boolean isTaDeploymentAuthorizationPushUsed() {
            return taDeploymentAuthorizationPushUsed;
        }

        public boolean isTaDeploymentRequestPushUsed() {
            return taDeploymentRequestPushUsed;
        }

        public void setConsent(String consent) {
            this.consent = consent;
        }

        public void setConsentRequestTimestamp(Date consentRequestTimestamp) {
            this.consentRequestTimestamp = consentRequestTimestamp;
        }

        public void setTaDeploymentAuthorizationPushUsed(boolean taDeploymentAuthorizationPushUsed) {
            this.taDeploymentAuthorizationPushUsed = taDeploymentAuthorizationPushUsed;
        }

        public void setTaDeploymentCode(int taDeploymentCode) {
            this.taDeploymentCode = taDeploymentCode;
        }

        public void setTaDeploymentRequestPushUsed(boolean taDeploymentRequestPushUsed) {
            this.taDeploymentRequestPushUsed = taDeploymentRequestPushUsed;
        }

        public void setTaDownloadEndTimestamp(Date taDownloadEndTimestamp) {
            this.taDownloadEndTimestamp = taDownloadEndTimestamp;
        }

        public void setTaInstallationBeginTimestamp(Date taInstallationBeginTimestamp) {
            this.taInstallationBeginTimestamp = taInstallationBeginTimestamp;
        }

        public void setTaInstallationEndTimestamp(Date taInstallationEndTimestamp) {
            this.taInstallationEndTimestamp = taInstallationEndTimestamp;
        }

        public void setTeeVersion(String teeVersion) {
            this.teeVersion = teeVersion;
        }

        /**
         * Dates print through Date.toString, and null fields print as "null".
         */
        @Override
        public String toString() {
            return "teeVersion=" + teeVersion +
                    ", consent=" + consent +
                    ", consentRequestTimestamp=" + consentRequestTimestamp +
                    ", taInstallationBeginTimestamp=" + taInstallationBeginTimestamp +
                    ", taDownloadEndTimestamp=" + taDownloadEndTimestamp +
                    ", taInstallationEndTimestamp=" + taInstallationEndTimestamp +
                    ", taDeploymentRequestPushUsed=" + taDeploymentRequestPushUsed +
                    ", taDeploymentAuthorizationPushUsed=" + taDeploymentAuthorizationPushUsed +
                    ", taDeploymentCode=" + taDeploymentCode;
        }

    }

    private Consent toTaConsent(final ConsentToken consentPushData) {
        return Consent.fromString(consentPushData.getConsent());
    }

    /**
     * Copies id, DGI message and etag; processTaOperations checks for a null id before this
     * conversion runs.
     */
    private TaOperation toTaOperation(TaOperationFromPlatform res) {
        return TaOperation.create(res.getId(), res.getDgiMessage(), res.getEtag());
    }

    /**
     * Asks the server for a fresh consent, called from checkTaUpdateNeeded. The done flag lets
     * only the first of a response, an error or the 30000 timeout act; a success stores the
     * consent, clears installingTa and passes the consent to updateTa.
     */
    private void requestConsent() {
        this.platformService.requestConsent().subscribe(new Observer<ConsentFromPlatform>() {
            boolean done = false;
            private DelayedTask timeout;

            @Override
            public void onSubscribe(Disposable d) {
                LogManager.d(LOG_TAG, "getNewConsent: onSubscribe");
                timeout = new DelayedTask(new Runnable() {
                    @Override
                    public void run() {
                        // Runs this observer's own onError, so a response arriving after the
                        // timeout is ignored through done.
                        onError(new InBlueLib.IBException(InBlueLibError.NETWORK_TIME_OUT, "The http getNewConsent request has timed out", null));
                    }
                }, REQUEST_TIMEOUT_SEC * 1000);
            }

            @Override
            public void onNext(ConsentFromPlatform consentFromPlatform) {
                if (done) {
                    return;
                }

                done = true;
                if (timeout != null) {
                    timeout.cancel();
                    timeout = null;
                }
                LogManager.i(LOG_TAG, "Get consent success.");

                // Replaces the field before updateTa, so a later acknowledgement copies this new
                // consent into installationInfo.
                consent = consentFromPlatform.getSdkData().getTaConsent();
                setInstallingTa(false);
                updateTa(Consent.fromString(consent));
            }

            @Override
            public void onError(Throwable e) {
                if (done) {
                    return;
                }

                done = true;
                if (timeout != null) {
                    timeout.cancel();
                    timeout = null;
                }

                LogManager.e(LOG_TAG, "Fail to get consent: " + e.getMessage());

                // Outside an installation the failure is only logged; here TA_ERROR is emitted
                // before the error kind.
                if (installingTa) {
                    lastError = e;
                    setInstallingTa(false);
                    getStateSubject().onNext(TrustedAppState.TA_ERROR);
                    getErrorSubject().onNext(InBlueLibError.TA_UPDATE_FAILED);
                }
            }


            @Override
            public void onComplete() {
                LogManager.i(LOG_TAG, "Consent request ended.");

            }

        });
    }

    /**
     * Clears the persistent store first, so if the secure wipe throws, the stored data is already
     * gone and the exception reaches the caller.
     */
    public static void wipeInstallation(final Context context) throws Exception {
        PersistentStore.clear(context);
        SecureCore.getInstance();
        SecureCore.MSRSecure_wipeOut(context);
    }


    /**
     * Sends finalizeDeployment with the recorded deployment code, timestamps and push flags, then
     * hands the same reply to processTaOperations. On unsupported platforms it returns without
     * emitting anything, leaving whatever state the caller already emitted, usually TA_FINALIZING.
     */
    private void sendDeploymentAck(PlatformToken platformToken) {

        if (!SecurePlatformManager.isSupported()) {
            return;
        }
        LogManager.i(LOG_TAG, "Token and Consent received => send ack to server");
        Observable<TaOperationFromPlatform> callable = this.platformService.finalizeDeployment(platformToken,
                installationInfo.getTaDeploymentCode(),
                installationInfo.getConsentRequestTimestamp(),
                installationInfo.getTaInstallationBeginTimestamp(),
                installationInfo.getTaInstallationBeginTimestamp(),
                ensureInstallationEndTimestamp(),
                installationInfo.isTaDeploymentRequestPushUsed(),
                installationInfo.isTaDeploymentAuthorizationPushUsed()).publish().autoConnect(2);

        // publish().autoConnect(2) lets the acknowledgement observer below and processTaOperations
        // consume one emission of the same request, sent once both are subscribed. The observer
        // comes first: its TA_PERSONALIZING must be set before the operation is processed, whose
        // end turns TA_PERSONALIZING into PIN_CODE_NOT_SET.
        callable.subscribe(new Observer<TaOperationFromPlatform>() {
            private DelayedTask timeout;
            boolean done = false;

            @Override
            public void onSubscribe(final Disposable d) {
                timeout = new DelayedTask(new Runnable() {
                    @Override
                    public void run() {
                        onError(new InBlueLib.IBException(InBlueLibError.NETWORK_TIME_OUT, "Deployment ACK has timed out", null));
                    }
                }, REQUEST_TIMEOUT_SEC * 1000);
            }

            @Override
            public void onNext(final TaOperationFromPlatform taOperationFromPlatform) {
                // Whichever of reply, error or timeout comes first decides; done makes the other
                // two no-ops.
                if (done) {
                    return;
                }

                done = true;
                if (timeout != null) {
                    timeout.cancel();
                    timeout = null;
                }
                LogManager.i(LOG_TAG, "Send Deployment ACK to server: success");

                // Restoring -1 makes the next deployment token start a new registration in
                // handleTaDeploymentToken rather than another acknowledgement.
                installationInfo.setTaDeploymentCode(TaInstallationInfo.DEFAULT_TA_DEPLOYMENT_CODE);
                getInstallationInfoSubject().onNext(installationInfo);

                try {
                    // With the TA installed, the saved consent and current TEE version are
                    // recorded for isTeeVersionChanged to compare later; TA_PERSONALIZING is
                    // emitted even when consent is null.
                    if (secureElement.isInstalled()) {
                        LogManager.i(LOG_TAG, "TA ready for personalization => TA_PERSONALIZING");
                        if (consent != null) {

                            installationInfo.setConsent(consent);
                            installationInfo.setTeeVersion(secureElement.getTeeVersion());
                            getInstallationInfoSubject().onNext(installationInfo);
                        } else {
                            LogManager.e(LOG_TAG, "Consent not set");
                        }
                        getStateSubject().onNext(TrustedAppState.TA_PERSONALIZING);
                    } else {
                        // Without an installed TA the reply still goes on to processTaOperations,
                        // but the emitted state returns to TA_READY_FOR_INSTALLATION.
                        LogManager.i(LOG_TAG, "TA not ready for personalization => TA_READY_FOR_INSTALLATION");
                        getStateSubject().onNext(TrustedAppState.TA_READY_FOR_INSTALLATION);
                    }
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (done) {
                    return;
                }

                done = true;

                if (timeout != null) {
                    timeout.cancel();
                    timeout = null;
                }
                LogManager.e(LOG_TAG, "Send deployment ack to server / error: " + e.getMessage(), (Exception) e);
                // A failed acknowledgement changes state only during an installation; otherwise it
                // is only logged.
                if (installingTa) {
                    lastError = e;
                    setInstallingTa(false);
                    getErrorSubject().onNext(InBlueLibError.TA_DEPLOYMENT);
                    getStateSubject().onNext(TrustedAppState.TA_ERROR);
                }
            }

            @Override
            public void onComplete() {
                LogManager.d(LOG_TAG, "Send deployment ack to server => completed");
            }
        });

        // With a null subject, the operation's outcome reaches callers only through
        // taOperationAvailableSubject, errorSubject and stateSubject.
        processTaOperations(callable, null);
    }

    /**
     * Converts one install progress report into a TrustedAppState. The percent is stored as the
     * deployment code: INSTALLING at 40 sets code 40, calls setState(TA_INSTALLING) and emits it,
     * and a later deployment token then acknowledges instead of re-registering, since 40 is not
     * -1.
     */
    private void handleStateUpdate(PlatformToken platformToken, VirtualKeyService.InstallationProgress installationProgress) {
        VirtualKeyService.InstallationState updateState = installationProgress.getState();
        TrustedAppState newState = null;

        final Integer updateCode = installationProgress.getPercent();
        installationInfo.setTaDeploymentCode(updateCode);
        getInstallationInfoSubject().onNext(installationInfo);

        LogManager.d(LOG_TAG, "updateSdkState for " + updateState);

        if (updateState == VirtualKeyService.InstallationState.INSTALLING) {
            newState = TrustedAppState.TA_INSTALLING;
        } else if (updateState == VirtualKeyService.InstallationState.UPDATING) {
            newState = TrustedAppState.TA_UPDATING;
        } else if (updateState == VirtualKeyService.InstallationState.TA_DOWNLOADED) {
            // A finished download updates currentState and the download end time but emits nothing
            // on stateSubject; the time is published only with the next info emission.
            newState = TrustedAppState.TA_UPDATING;
            setState(newState);
            installationInfo.setTaDownloadEndTimestamp(new Date());
            return;
        } else if (updateState == VirtualKeyService.InstallationState.INSTALLATION_ERROR) {
            installationInfo.setTaInstallationBeginTimestamp(installationProgress.getStartTime());
            installationInfo.setTaInstallationEndTimestamp(installationProgress.getEndTime());
            getInstallationInfoSubject().onNext(installationInfo);
            setState(TrustedAppState.TA_FINALIZING);
            getStateSubject().onNext(TrustedAppState.TA_FINALIZING);
            sendDeploymentAck(platformToken);
            return;
        } else if (updateState == VirtualKeyService.InstallationState.INSTALLATION_SUCCESS) {
            // On supported platforms success goes through TA_FINALIZING and the acknowledgement;
            // without platform support there is nothing to acknowledge, so the state moves
            // straight to READY, and setState also clears installingTa.
            if (SecurePlatformManager.isSupported()) {
                installationInfo.setTaInstallationBeginTimestamp(installationProgress.getStartTime());
                installationInfo.setTaInstallationEndTimestamp(installationProgress.getEndTime());
                getInstallationInfoSubject().onNext(installationInfo);
                getStateSubject().onNext(TrustedAppState.TA_FINALIZING);
                setState(TrustedAppState.TA_FINALIZING);

                sendDeploymentAck(platformToken);
                return;
            } else {
                setInstallingTa(false);
                newState = TrustedAppState.READY;
            }
        } else {
            return;
        }

        setState(newState);
        getStateSubject().onNext(newState);
    }

    private void updateTa(Consent taConsent) {
        LogManager.i(LOG_TAG, "Ta update starting...");
        LogManager.e(LOG_TAG, "updateTa() - not implemented for mpffaeplllpfokcnokbhhoaaomdaoecp.");
    }

    /**
     * Decides what a consent means for the current TA. An installed TA whose state is not busy is
     * acknowledged with deployment code 0; otherwise the consent is installed only from
     * TA_READY_FOR_INSTALLATION, or from TA_INSTALLING or TA_FINALIZING while no install runs and
     * updates are not blocked. For example, TA_FINALIZING with nothing installed and installingTa
     * false leads to provideConsentToTa.
     */
    private void handleTaConsent(final Consent taConsent, final PlatformToken platformToken) {

        if (secureElement.isInstalled() && !isTaBusy(getCurrentState())) { // Update the ta
            installationInfo.setTaDeploymentCode(0);
            getInstallationInfoSubject().onNext(installationInfo);
            // Emitted without setState, so currentState keeps its old value.
            getStateSubject().onNext(TrustedAppState.TA_FINALIZING);
            sendDeploymentAck(platformToken);
        } else {
            TrustedAppState state = getCurrentState();
            // An installed TA in a busy state also lands here, but provideConsentToTa then rejects
            // the consent because the TA is installed.
            if (state == TrustedAppState.TA_READY_FOR_INSTALLATION
                    || (state == TrustedAppState.TA_INSTALLING && !installingTa && !taUpdateBlocked)
                    || (state == TrustedAppState.TA_FINALIZING && !installingTa && !taUpdateBlocked)) {

                provideConsentToTa(taConsent, platformToken);
            }
        }
    }


    /**
     * Runs one operation round trip: the server reply becomes a TaOperation, the secure element
     * applies it, and the Boolean from reporting its status back reaches observer as hasNext. The
     * observer's 30000 timeout is armed on subscription and covers the whole chain.
     */
    private void processTaOperations(Observable<TaOperationFromPlatform> apiObservable, final PublishSubject<Boolean> taOperationSubject) {

        final Observer<Boolean> observer = createTaOperationObserver(taOperationSubject);

        apiObservable
                .map(new Function<TaOperationFromPlatform, TaOperation>() {
                    @Override
                    public TaOperation apply(final TaOperationFromPlatform taOperationFromPlatform) {
                        // A null id, with a caller subject and a pending poll, completes that
                        // subject with true at once; processing of the reply still continues
                        // below.
                        if (taOperationFromPlatform.getId() == null && taOperationSubject != null && operationInProgress) {
                            taOperationSubject.onNext(true);
                            taOperationSubject.onComplete();
                        }
                        // Clearing the flag and calling observer.onComplete() directly release
                        // pollTaOperation's guard as soon as the server answers, while the secure
                        // element is still applying the operation.
                        operationInProgress = false;
                        observer.onComplete();
                        return toTaOperation(taOperationFromPlatform);
                    }
                })
                .flatMap(new Function<TaOperation, Observable<Pair<TaOperation, Integer>>>() {
                    @Override
                    public Observable<Pair<TaOperation, Integer>> apply(final TaOperation taOperation) {
                        // just emits once, so zip pairs the operation with only the first progress
                        // value and then completes; later progress values are not used.
                        return Observable.zip(Observable.just(taOperation), secureElement.observeUpdateProgress(taOperation),
                                new BiFunction<TaOperation, Integer, Pair<TaOperation, Integer>>() {
                                    @Override
                                    public Pair<TaOperation, Integer> apply(TaOperation taOperation, Integer id) {
                                        return new Pair<>(taOperation, id);
                                    }
                                });
                    }
                })
                .flatMap(new Function<Pair<TaOperation, Integer>, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> apply(final Pair<TaOperation, Integer> request) {
                        // The status call's Boolean is kept and the paired operation is discarded;
                        // the Boolean is what observer receives as hasNext.
                        return Observable.zip(platformService.sendTaOperationStatus(request),
                                Observable.just(request.first),
                                new BiFunction<Boolean, TaOperation, Boolean>() {
                                    @Override
                                    public Boolean apply(Boolean aBoolean, TaOperation taRequest) throws Exception {
                                        return aBoolean;
                                    }
                                });
                    }

                })
                .subscribe(observer);
    }

    /**
     * Records whether the request came from a push, true from watchPlatformToken and false from
     * handleTaDeploymentToken, then registers; exceptions from reading secure element identifiers
     * reach the caller.
     */
    private void requestInstallation(final String token, final boolean isDeploymentRequestPushUsed) throws Exception {
        installationInfo.setTaDeploymentRequestPushUsed(isDeploymentRequestPushUsed);
        getInstallationInfoSubject().onNext(installationInfo);
        registerWithPlatform(token);
    }

    /**
     * The only writer of installingTa, logging each change.
     */
    private void setInstallingTa(boolean b) {
        LogManager.d(LOG_TAG, "set mIsInstallingTa to " + b);
        installingTa = b;
    }

    /**
     * Null or any other state, including TA_FINALIZING and TA_ERROR, gives false, which both
     * blocks polling and lets handleTaConsent acknowledge an installed TA.
     */
    public static boolean isTaBusy(final TrustedAppState state) {
        return TrustedAppState.TA_INSTALLING == state
                || TrustedAppState.TA_PERSONALIZING == state
                || TrustedAppState.PIN_CODE_NOT_SET == state
                || TrustedAppState.READY == state;
    }


    /**
     * The consent push also carries a platform token, wrapped here for watchConsentAndToken.
     */
    private PlatformToken toAuthorizationToken(final ConsentToken platformPushData) {
        return new PlatformToken(platformPushData.getPlatformToken());
    }

    /**
     * Observes the install started by provideConsentToTa. Only the first progress value reaches
     * handleStateUpdate; later values and errors are dropped by done, and the 30000 timer covers
     * only the wait for that first value.
     */
    private Observer<VirtualKeyService.InstallationProgress> createConsentInstallObserver(final PlatformToken platformToken) {
        return new Observer<VirtualKeyService.InstallationProgress>() {
            private DelayedTask timeout;
            boolean done = false;

            @Override
            public void onSubscribe(final Disposable d) {
                LogManager.i(LOG_TAG, "provideConsent: onSubscribe()");
                timeout = new DelayedTask(new Runnable() {
                    @Override
                    public void run() {
                        onError(new InBlueLib.IBException(InBlueLibError.NETWORK_TIME_OUT, "provideConsentToTa has timed out", null));
                    }
                }, REQUEST_TIMEOUT_SEC * 1000);
            }

            @Override
            public void onNext(final VirtualKeyService.InstallationProgress installationProgress) {
                if (done) {
                    return;
                }

                done = true;
                if (timeout != null) {
                    timeout.cancel();
                    timeout = null;
                }
                LogManager.d(LOG_TAG, "installConsentInTaObservable: onNext");
                handleStateUpdate(platformToken, installationProgress);
            }

            @Override
            public void onError(Throwable e) {
                if (done) {
                    return;
                }

                done = true;
                if (timeout != null) {
                    timeout.cancel();
                    timeout = null;
                }
                LogManager.e(LOG_TAG, "installConsentInTaObservable: onError()" + e.getMessage());

                lastError = e;
                setInstallingTa(false);
                getErrorSubject().onNext(InBlueLibError.TA_DEPLOYMENT);
                getStateSubject().onNext(TrustedAppState.TA_ERROR);
            }

            @Override
            public void onComplete() {
                LogManager.i(LOG_TAG, "installConsentInTaObservable: onComplete()");
            }
        };
    }

    /**
     * Starts installing a consent unless a TA is already installed. installingTa is set before
     * subscribing so that failure handlers report TA_ERROR, and TA_INSTALLING is emitted without
     * setState.
     */
    private void provideConsentToTa(Consent taConsent, final PlatformToken platformToken) {

        LogManager.d(LOG_TAG, "provideConsentToTa()");
        if (secureElement.isInstalled()) {
            LogManager.d(LOG_TAG, "Ta is already deployed => reject consent");
            return;
        }

        // Stored as the consent's string form, the same form requestConsent keeps from the server.
        this.consent = taConsent.toString();
        this.installationInfo.setTaDeploymentAuthorizationPushUsed(true);

        setInstallingTa(true);
        getStateSubject().onNext(TrustedAppState.TA_INSTALLING);
        getInstallationInfoSubject().onNext(installationInfo);

        final Observable<VirtualKeyService.InstallationProgress> keyStatusObservable =
                secureElement.install(taConsent);
        // distinct drops progress values equal, by equals, to one already seen.
        keyStatusObservable.distinct().subscribe(createConsentInstallObserver(platformToken));
    }

    /**
     * Records when consent was requested and sends the secure element's fingerprint and ids with
     * the push token. A reply carrying a TA consent goes, with the reply's own token, to
     * handleTaConsent; a reply without one is ignored, and errors report TA_DEPLOYMENT whether or
     * not an install is running.
     */
    private void registerWithPlatform(final String token) throws Exception {
        if (!SecurePlatformManager.isSupported()) {
            return;
        }

        LogManager.d(LOG_TAG, "provideGtoData()");
        this.installationInfo.setConsentRequestTimestamp(new Date());
        getInstallationInfoSubject().onNext(installationInfo);

        // The builder arguments are read from the secure element and may throw, which is why
        // callers handle Exception; the request timestamp has already been emitted by then.
        PlatformRegistrationData platformRegistrationData = new PlatformRegistrationData.Builder()
                .setDeviceFingerPrint(secureElement.getDeviceFingerprint())
                .setTeeId(secureElement.getTeeId())
                .setTaId(secureElement.getTaId())
                .setToken(token)
                .setServiceId(secureElement.getServiceId())
                .build();
        this.platformService.sendRegistration(platformRegistrationData).subscribe(new Observer<ConsentFromSmartphone>() {
            private DelayedTask timeout;
            boolean done = false;

            @Override
            public void onSubscribe(Disposable d) {
                LogManager.i(LOG_TAG, "provideGtoData() onSubscribe()");
                timeout = new DelayedTask(new Runnable() {
                    @Override
                    public void run() {
                        onError(new InBlueLib.IBException(InBlueLibError.NETWORK_TIME_OUT, "provideGtoData has timed out", null));
                    }
                }, REQUEST_TIMEOUT_SEC * 1000);
            }

            @Override
            public void onNext(final ConsentFromSmartphone consentFromSmartphone) {
                if (done) {
                    return;
                }

                done = true;
                if (timeout != null) {
                    timeout.cancel();
                    timeout = null;
                }
                LogManager.d(LOG_TAG, "provideGtoData() onNext()");
                if (consentFromSmartphone.getTaConsent() != null) {
                    handleTaConsent(Consent.fromString(consentFromSmartphone.getTaConsent()), new PlatformToken(consentFromSmartphone.getToken()));
                }
            }

            @Override
            public void onError(Throwable e) {
                if (done) {
                    return;
                }

                done = true;
                if (timeout != null) {
                    timeout.cancel();
                    timeout = null;
                }

                LogManager.e(LOG_TAG, "provideGtoData() error: " + e.getMessage());

                lastError = e;
                setInstallingTa(false);
                getErrorSubject().onNext(InBlueLibError.TA_DEPLOYMENT);
                getStateSubject().onNext(TrustedAppState.TA_ERROR);
            }

            @Override
            public void onComplete() {
                LogManager.d(LOG_TAG, "provideGtoData() completed successfully ");
            }
        });

    }

    /**
     * Only PIN_CODE_NOT_SET and READY count, so a personalizing TA is busy but not yet ready.
     */
    public static boolean isReadyToUse(final TrustedAppState state) {
        return TrustedAppState.PIN_CODE_NOT_SET == state || TrustedAppState.READY == state;
    }

    /**
     * Emits one Consent for each consent push.
     */
    private Observable<Consent> waitForConsent() {
        LogManager.d(LOG_TAG, "Wait for Consent...");
        return pushManager.getConsentObservable()
                .map(new Function<ConsentToken, Consent>() {
                    @Override
                    public Consent apply(final ConsentToken platformPushData) {
                        LogManager.i(LOG_TAG, "Consent received");
                        return toTaConsent(platformPushData);
                    }
                });
    }

    private void acknowledgeTaUpdate() {
        if (SecurePlatformManager.isSupported()) {
            Observable<TaOperationFromPlatform> callable = this.platformService.finalizeUpdate(installationInfo.getTaDeploymentCode(),
                    installationInfo.getConsentRequestTimestamp(),
                    installationInfo.getTaInstallationBeginTimestamp(),
                    ensureInstallationEndTimestamp(),
                    installationInfo.getTaInstallationEndTimestamp()).share();

            processTaOperations(callable, null);

            callable.subscribe(createTaUpdateAckObserver());
        }
    }

    private Observer<TaOperationFromPlatform> createTaUpdateAckObserver() {
        return new Observer<TaOperationFromPlatform>() {
            private DelayedTask timeout;
            boolean done = false;

            @Override
            public void onSubscribe(final Disposable d) {
                LogManager.i(LOG_TAG, "acknowledgeTaUpdate: onSubscribe()");
                timeout = new DelayedTask(new Runnable() {
                    @Override
                    public void run() {
                        onError(new InBlueLib.IBException(InBlueLibError.NETWORK_TIME_OUT, "finalizeTaUpdate has timed out", null));
                    }
                }, REQUEST_TIMEOUT_SEC * 1000);
            }

            @Override
            public void onNext(final TaOperationFromPlatform taOperation) {
                if (done) {
                    return;
                }

                done = true;
                if (timeout != null) {
                    timeout.cancel();
                    timeout = null;
                }
                LogManager.d(LOG_TAG, "acknowledgeTaUpdate: onNext()");
                setInstallingTa(false);
                try {
                    if (secureElement.isInstalled()) {

                        if (consent != null) {
                            installationInfo.setTaDeploymentCode(TaInstallationInfo.DEFAULT_TA_DEPLOYMENT_CODE);
                            installationInfo.setConsent(consent);
                            installationInfo.setTeeVersion(secureElement.getTeeVersion());
                            getInstallationInfoSubject().onNext(installationInfo);
                        }
                        getStateSubject().onNext(TrustedAppState.READY);
                    } else {
                        getStateSubject().onNext(TrustedAppState.TA_READY_FOR_INSTALLATION);
                    }
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (done) {
                    return;
                }

                done = true;
                if (timeout != null) {
                    timeout.cancel();
                    timeout = null;
                }
                LogManager.e(LOG_TAG, "finalizeTaUpdate: onError()" + e.getMessage());

                if (installingTa) {
                    lastError = e;
                    setInstallingTa(false);
                    getStateSubject().onNext(TrustedAppState.TA_ERROR);
                    getErrorSubject().onNext(InBlueLibError.TA_UPDATE_FAILED);
                }
            }

            @Override
            public void onComplete() {
                LogManager.d(LOG_TAG, "finalizeTaUpdate: onComplete()");
            }
        };
    }

    public static Throwable getLastError() {
        return lastError;
    }

    private TrustedAppState getCurrentState() {
        return currentState;
    }

    /**
     * Stamps the current time only if no end time is recorded, so repeated acknowledgements send
     * the same end time.
     */
    private Date ensureInstallationEndTimestamp() {
        if (null == installationInfo.getTaInstallationEndTimestamp()) {
            installationInfo.setTaInstallationEndTimestamp(new Date());
        }
        return installationInfo.getTaInstallationEndTimestamp();
    }


    /**
     * Needs both a saved consent and a saved TEE version: saved version X against current version
     * Y gives true, while a missing saved version gives false.
     */
    private boolean isTeeVersionChanged() throws Exception {
        return null != installationInfo.getConsent()
                && null != installationInfo.getTeeVersion()
                && !installationInfo.getTeeVersion().equals(secureElement.getTeeVersion());
    }

    /**
     * Uses the same consent push source as waitForConsent, mapping each push to its token instead.
     */
    private Observable<PlatformToken> waitForAuthorizationToken() {
        return this.pushManager.getConsentObservable()
                .map(new Function<ConsentToken, PlatformToken>() {
                    @Override
                    public PlatformToken apply(final ConsentToken platformPushData) {
                        return toAuthorizationToken(platformPushData);
                    }
                });
    }

    /**
     * zip pairs the n-th consent with the n-th token, both taken from consent pushes, and
     * handleTaConsent runs inside the zip function for each pair before the observer is notified.
     */
    private void watchConsentAndToken() {
        Observable.zip(waitForConsent(), waitForAuthorizationToken(), new BiFunction<Consent, PlatformToken, PlatformToken>() {
            @Override
            public PlatformToken apply(Consent taConsent, PlatformToken token) {
                handleTaConsent(taConsent, token);
                return token;
            }
        })
                .subscribe(createAuthorizationObserver());
    }

    /**
     * Acts only while currentState is TA_NOT_DEPLOYED. The emitted TA_READY_FOR_INSTALLATION does
     * not change currentState, so each further token push in that state starts another
     * registration.
     */
    private void watchPlatformToken() {
        waitForPlatformToken()
                .subscribe(new Observer<PlatformToken>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onNext(final PlatformToken platformToken) {
                        try {
                            if (getCurrentState() == TrustedAppState.TA_NOT_DEPLOYED) {
                                LogManager.i(LOG_TAG, "TA not deployed => request installation");
                                getStateSubject().onNext(TrustedAppState.TA_READY_FOR_INSTALLATION);
                                requestInstallation(platformToken.getToken(), true);
                            }
                        } catch (Exception e) {
                            // Routes a registration exception to this observer's own onError,
                            // which reports TA_DEPLOY_ERROR.
                            onError(e);
                        }
                    }

                    @Override
                    public void onError(final Throwable e) {
                        LogManager.e(LOG_TAG, "TA deployment request error: " + e.getMessage());
                        lastError = e;
                        setInstallingTa(false);
                        getStateSubject().onNext(TrustedAppState.TA_ERROR);
                        getErrorSubject().onNext(InBlueLibError.TA_DEPLOY_ERROR);
                    }

                    @Override
                    public void onComplete() {
                        LogManager.d(LOG_TAG, "TA deployment request completed successfully ");
                    }
                });
    }

    /**
     * Runs on every subscription to initialize(), so subscribing twice adds a second set of
     * subscribers to each push source.
     */
    private void startWatchers() {
        watchPlatformToken();
        watchConsentAndToken();
        watchTaOperations();
    }

    private void watchTaOperations() {
        // retry() resubscribes after every error, and every registration emission, true or false,
        // calls pollTaOperation.
        this.pushManager.checkRegistrationObservable().retry().subscribe(new Observer<Boolean>() {

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Boolean isRegistered) {
                pollTaOperation(null);
            }

            @Override
            public void onError(Throwable e) {
                lastError = e;
                if (installingTa) {
                    setInstallingTa(false);
                    getStateSubject().onNext(TrustedAppState.TA_ERROR);
                }
                getErrorSubject().onNext(InBlueLibError.TA_GET_OP_ERROR);
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Receives the hasNext result of one processTaOperations round. true keeps going, emitting
     * TA_PERSONALIZING during an install and polling again at once; false ends the sequence,
     * turning a TA_PERSONALIZING currentState into PIN_CODE_NOT_SET and emitting true on
     * taOperationAvailableSubject.
     */
    Observer<Boolean> createTaOperationObserver(final PublishSubject<Boolean> taOperationSubject) {
        return new Observer<Boolean>() {
            boolean done = false;
            private DelayedTask timeout;

            @Override
            public void onSubscribe(final Disposable d) {
                LogManager.v(LOG_TAG, "subscribeToTaOperationAvailable onSubscribe()");
                timeout = new DelayedTask(new Runnable() {
                    @Override
                    public void run() {
                        onError(new InBlueLib.IBException(InBlueLibError.NETWORK_TIME_OUT, "handleTaOperation has timed out", null));
                    }
                }, REQUEST_TIMEOUT_SEC * 1000);
            }

            @Override
            public void onNext(final Boolean hasNext) {
                if (done) {
                    return;
                }

                done = true;
                if (timeout != null) {
                    timeout.cancel();
                    timeout = null;
                }

                operationInProgress = false;
                LogManager.v(LOG_TAG, "Has Next:" + hasNext);
                if (hasNext) {
                    if (installingTa) {
                        getStateSubject().onNext(TrustedAppState.TA_PERSONALIZING);
                    }
                    // Possible because operationInProgress was cleared just above; the next poll
                    // still needs a busy currentState.
                    pollTaOperation(null);
                } else {
                    LogManager.d(LOG_TAG, "subscribeToTaOperationAvailable : finished");

                    // Checks currentState, not the last emitted state, so the switch happens only
                    // if setState recorded TA_PERSONALIZING.
                    if (getCurrentState().equals(TrustedAppState.TA_PERSONALIZING)) {
                        LogManager.d(LOG_TAG, "subscribeToTaOperationAvailable : PIN_CODE_NOT_SET");
                        getStateSubject().onNext(TrustedAppState.PIN_CODE_NOT_SET);
                    }
                    getTaOperationAvailableSubject().onNext(true);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (done) {
                    return;
                }

                done = true;
                if (timeout != null) {
                    timeout.cancel();
                    timeout = null;
                }

                String message;
                if (e.getMessage() != null) {
                    // These four messages are treated as non-failures: the flag is cleared and
                    // nothing reaches lastError or state; only DGI_EMPTY also emits false on
                    // taOperationAvailableSubject.
                    if (e.getMessage().contains("DGI_EMPTY")
                            || e.getMessage().contains("Invalid signature")
                            || e.getMessage().contains("Resource not up-to-date")
                            || e.getMessage().contains("Signed header accept not present in the request")) {

                        if (e.getMessage().contains("DGI_EMPTY")) {
                            LogManager.i(LOG_TAG, "TA fifo is empty");
                            getTaOperationAvailableSubject().onNext(false);
                        } else
                            LogManager.w(LOG_TAG, "Ignore error: " + e.getMessage());
                        operationInProgress = false;
                        return;
                    } else {
                        message = "subscribeToTaOperationAvailable error: " + e.getMessage();
                    }
                } else {
                    message = "subscribeToTaOperationAvailable error: null message";
                }
                LogManager.e(LOG_TAG, message);

                // Other errors are recorded. The flag is normally still set only when the failure
                // came before the map step in processTaOperations, such as a failed or timed-out
                // request, so mostly those errors reach the caller's subject or, for an
                // IBApiException without a subject, errorSubject.
                lastError = e;
                if (installingTa) {
                    setInstallingTa(false);
                    getStateSubject().onNext(TrustedAppState.TA_ERROR);
                }
                if (operationInProgress) {
                    if(taOperationSubject!=null) {
                        taOperationSubject.onError(e);
                    }else if (e instanceof IBApiException) {
                        getErrorSubject().onNext(InBlueLibError.TA_PROCESS_OP_ERROR);
                    }

                    operationInProgress = false;
                }
            }

            @Override
            public void onComplete() {
                // Also called directly from the map step in processTaOperations, before the
                // operation is applied.
                operationInProgress = false;
            }
        };
    }

    /**
     * For the five deployment-phase states, a deployment code of -1 starts a new registration with
     * this token, and any other code, such as 0 from handleTaConsent or a percent from
     * handleStateUpdate, resumes by acknowledging with it. Other states ignore the token, and both
     * branches emit a state without calling setState.
     */
    public void handleTaDeploymentToken(final String platformToken) throws Exception {

        switch (getCurrentState()) {
            case TA_NOT_DEPLOYED:
            case TA_READY_FOR_INSTALLATION:
            case TA_INSTALLING:
            case TA_FINALIZING:
            case TA_PERSONALIZING:
                if (TaInstallationInfo.DEFAULT_TA_DEPLOYMENT_CODE == installationInfo.getTaDeploymentCode()) {
                    getStateSubject().onNext(TrustedAppState.TA_READY_FOR_INSTALLATION);
                    requestInstallation(platformToken, false);
                } else {
                    getStateSubject().onNext(TrustedAppState.TA_FINALIZING);
                    sendDeploymentAck(new PlatformToken(platformToken));
                }
                break;
        }
    }


    public void checkTaUpdateNeeded() throws Exception {
        if (!SecurePlatformManager.isSupported()) {
            return;
        }
        // The logging queries key rotation and the TEE version check once here, and the condition
        // below queries them again.
        LogManager.i(LOG_TAG, "Is Ta deployed : " + secureElement.isInstalled());
        LogManager.i(LOG_TAG, "Is Ta need update : " + secureElement.requiresKeyRotation());
        LogManager.i(LOG_TAG, "Is Tee version update : " + isTeeVersionChanged());

        // A new consent is requested when the secure element needs key rotation or the TEE version
        // differs from the one saved with the consent.
        if (secureElement.requiresKeyRotation() || isTeeVersionChanged()) {
                requestConsent();
        }
    }

    /**
     * Poll the server for a new TA operation.
     *
     * @param taOperationSubject Subject notified of the outcome, may be null.
     */
    public void pollTaOperation(final PublishSubject<Boolean> taOperationSubject) {
        // Returns silently on unsupported platforms.
        if (!SecurePlatformManager.isSupported()) {
            return;
        }

        // Polls only when no request is pending and currentState is busy: READY with the flag
        // clear sets the flag and sends the request, while TA_FINALIZING, TA_ERROR or a null state
        // does nothing.
        if (!operationInProgress && isTaBusy(getCurrentState())) { // Personalization
            operationInProgress = true;

            processTaOperations(platformService.getNextTaOperation(), taOperationSubject);
        }
    }


    /**
     * For example, setState(TA_INSTALLING) arms a 40 * 1000 = 40000 timer and setState(READY)
     * within that time cancels it and arms none. If the timer fires, it records a TIMEOUT_OCCURRED
     * error and emits TA_ERROR, but currentState keeps the timed-out value.
     */
    public void setState(TrustedAppState state) {
        // Reaching READY ends the installation.
        if (state == TrustedAppState.READY) {
            setInstallingTa(false);
        }

        currentState = state;

        // Cancel old timer
        if (stateTimeout != null) {
            LogManager.d(LOG_TAG, "TA State has changed => cancel timeout timer");
            stateTimeout.cancel();
            stateTimeout = null;
        }

        // Set new timer until the next state change (READY, TA_ERROR, TA_NOT_DEPLOYED and the
        // states that wait for the user's PIN or PUK are excluded)
        if (currentState != TrustedAppState.READY
                && currentState != TrustedAppState.TA_ERROR
                && currentState != TrustedAppState.TA_NOT_DEPLOYED
                && currentState != TrustedAppState.PIN_CODE_NOT_SET
                && currentState != TrustedAppState.PIN_CODE_BLOCKED
                && currentState != TrustedAppState.PUK_CODE_BLOCKED) {
            LogManager.d(LOG_TAG, "Launch time out for the new TA state");
            stateTimeout = new DelayedTask(new Runnable() {
                @Override
                public void run() {
                    LogManager.e(LOG_TAG, "TA state hasn't changed after " + STATE_TIMEOUT_SEC + " sec => time out");
                    lastError = new InBlueLib.IBException(InBlueLibError.TIMEOUT_OCCURRED, "Ta installation has timed out.", null);
                    stateTimeout = null;
                    getStateSubject().onNext(TrustedAppState.TA_ERROR);
                }
            }, STATE_TIMEOUT_SEC * 1000);
        }
    }

    /**
     * Deferred, so the watchers start only on subscription, and again on each further one. A
     * pending poll resumes only with a saved consent and a currentState of READY or
     * TA_PERSONALIZING, so setState must be called before subscribing for that to happen.
     */
    public Observable<InstallationManager> initialize() {
        LogManager.d(LOG_TAG, "Initializing InstallationManager...");
        return Observable.defer(new Callable<ObservableSource<? extends InstallationManager>>() {
            @Override
            public Observable<InstallationManager> call() {
                startWatchers();

                if (installationInfo.getConsent() != null &&
                        (getCurrentState() == TrustedAppState.READY ||
                                getCurrentState() == TrustedAppState.TA_PERSONALIZING)) {
                    pollTaOperation(null);
                }
                return Observable.just(InstallationManager.this);
            }
        });
    }

    /**
     * The getters return the subjects themselves, so any holder can also emit into them.
     */
    public PublishSubject<InBlueLibError> getErrorSubject() {
        return errorSubject;
    }

    public PublishSubject<InBlueLib.KeyStatus> getKeyStatusSubject() {
        return keyStatusSubject;
    }

    public PublishSubject<TrustedAppState> getStateSubject() {
        return stateSubject;
    }

    public PublishSubject<TaInstallationInfo> getInstallationInfoSubject() {
        return installationInfoSubject;
    }

    public PublishSubject<Boolean> getUpdateSubject() {
        return updateSubject;
    }

    public PublishSubject<Boolean> getTaOperationAvailableSubject() {
        return taOperationAvailableSubject;
    }

    public boolean isTaUpdateBlocked() {
        return taUpdateBlocked;
    }

    public void requestKeyStorageUpdate() {
        keyStorageUpdatePending = true;
    }

    /**
     * Emits NO_VKEY_STORAGE_UPDATE_NEEDED once per pending request and does nothing when none is
     * pending.
     */
    public void notifyKeyStorageUpdate() {

        if (!keyStorageUpdatePending) {
            return;
        }

        keyStorageUpdatePending = false;

        getKeyStatusSubject().onNext(InBlueLib.KeyStatus.NO_VKEY_STORAGE_UPDATE_NEEDED);
    }

    /**
     * Replaces the record without emitting it; the manager's consent field keeps its value, and
     * subscribers still hold the old record.
     */
    public void resetInstallationInfo(){
        this.installationInfo = new TaInstallationInfo();
    }

    /**
     * Each subscription tries one poll and then emits this manager, whether or not the guard in
     * pollTaOperation let a request start.
     */
    public Observable<InstallationManager> requestTaOperation() {

        return Observable.defer(new Callable<ObservableSource<? extends InstallationManager>>() {
            @Override
            public Observable<InstallationManager> call() {
                pollTaOperation(null);
                LogManager.i(LOG_TAG, "Request server for TaOperation");
                return Observable.just(InstallationManager.this);
            }
        });

    }
}
