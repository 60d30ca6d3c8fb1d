/*
 * Exposes virtual-key operations by delegating to the SecureCore singleton, which works with the
 * trusted application (TA). Most calls are wrapped in RxJava observables that subscribe on one
 * dedicated single-thread scheduler, so the core calls run one at a time in the order they are
 * subscribed. A mutable TeeState field tracks installation: initialize sets it from the core,
 * startTaInstallation moves it through INSTALLING to INSTALLED or NOT_INSTALLED, and listKeys
 * reads it. A static platform client, set through setPlatformClient, supplies the session id for
 * installation and TA operations and forwards sync requests. Two methods block their caller until
 * the TA thread returns a value, and a few operations return fixed results without calling the
 * core.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import android.content.Context;
import android.util.Log;

import com.obvobex.secure.sdk.MSRException;
import com.obvobex.secure.sdk.SecureCore;
import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.serverManager.platform.SecurePlatformManager;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformSyncRequestData;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Scheduler;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

public class TeeManager implements VirtualKeyService, VirtualKeyGateway {

    private static final String logTag = "IBL/TeeManager";
    private final String applicationId;
    private final String platformAccountId;
    private final Context appContext;
    private static final String dotSeparator = ".";
    private static final String teeDirectoryName = "tee";
    private static final String spaceSeparator = " ";
    private static final int initialCount = 1;
    /**
     * Starts as NOT_INSTALLED. Only initialize and startTaInstallation write it, and listKeys
     * emits nothing unless it is INSTALLED.
     */
    private TeeState state = TeeState.NOT_INSTALLED;
    /**
     * Backed by one thread, so every subscribeOn(getTaScheduler()) queues its work behind earlier
     * TA work. A blocking call made from this thread would wait on work queued behind itself.
     */
    private final Scheduler taScheduler;
    /**
     * A PublishSubject, so a subscriber obtained through isReady receives only values emitted
     * after it subscribed. It is fed true only after a successful installation while the platform
     * is not supported.
     */
    private final PublishSubject<Boolean> installationSubject;
    /**
     * Static, so one client is shared by every instance. It stays null until setPlatformClient
     * runs, and installation, TA operations and sync all read it.
     */
    private static SecurePlatformManager platformClient;

    /**
     * Touches no core API. Each instance creates its own subject and its own single-thread
     * executor, so two instances do not serialize against each other.
     */
    public TeeManager(Context appContext, String applicationId, String platformAccountId) {
        this.applicationId = applicationId;
        this.platformAccountId = platformAccountId;
        this.appContext = appContext;
        installationSubject = PublishSubject.create();
        taScheduler = Schedulers.from(Executors.newSingleThreadExecutor());
    }

    /**
     * Accepts exactly 16 bytes. A null array or any other length, for example 15 or 32 bytes,
     * throws, and getSidpu wraps that error into the stream.
     */
    private Sidpu readSidpu() throws Exception {
        byte[] sidpuBytes = SecureCore.getInstance().getSidpu();
        if (sidpuBytes == null || sidpuBytes.length != 16) {
            throw new RuntimeException("Error retrieving Sidpu from TA (set Sidpr not done?)");
        }
        return Sidpu.fromBytes(sidpuBytes);
    }

    /**
     * INSTALLING and UPDATING both make startTaInstallation refuse a new installation.
     */
    private enum TeeState {
        INSTALLING, UPDATING, INSTALLED, NOT_INSTALLED
    }

    public static void setPlatformClient(SecurePlatformManager platformClient_) {
        platformClient = platformClient_;
    }

    /**
     * Observable.create defers all work until subscription, and subscribeOn moves it onto the TA
     * thread. Each subscriber therefore triggers its own installation attempt.
     */
    private Observable<InstallationProgress> startTaInstallation(final Consent consent) {
        return Observable.create(new ObservableOnSubscribe<InstallationProgress>() {
            @Override
            public void subscribe(ObservableEmitter<InstallationProgress> e) throws Exception {
                Date startDate = new Date();
                LogManager.d(logTag, "Installing TA using consent: " + consent.toString());
                LogManager.d(logTag, "Installing TA state: " + state.toString());
                // A subscription that finds an install or update in progress completes with no
                // progress item and no error, so callers must treat an empty stream as "already
                // running".
                if (state.equals(TeeState.INSTALLING) || state.equals(TeeState.UPDATING)) {
                    LogManager.e(logTag, "Error, TA installation already in progress");
                    e.onComplete();
                    return;
                }

                // Set before the core call so a later queued subscription sees the guard state if
                // this one has not finished.
                state = TeeState.INSTALLING;

                boolean success = false;
                String errorMessage = "";
                // Stays 0 on success. An MSRException supplies its own code, and any other
                // exception becomes -1.
                int errorCode = 0;
                try {
                    // If platformClient has not been set, the NullPointerException lands in the
                    // generic catch and is reported as INSTALLATION_ERROR with code -1.
                    SecureCore.getInstance().installTa(platformClient.getSession().getId(), consent.toString());
                    success = true;
                } catch (MSRException mex) {
                    errorMessage = mex.getMessage();
                    errorCode = mex.getCode();
                } catch (Exception e2) {
                    errorMessage = e2.getMessage();
                    errorCode = -1;
                }
                Date endDate = new Date();
                // Failure is reported as an INSTALLATION_ERROR item followed by completion, never
                // through onError, and state returns to NOT_INSTALLED so a retry is accepted.
                if (!success) {
                    LogManager.e(logTag, errorMessage);
                    LogManager.e(logTag, "Error during TA installation: " + errorMessage);
                    e.onNext(new InstallationProgress(InstallationState.INSTALLATION_ERROR, errorCode, startDate, endDate));
                    e.onComplete();
                    state = TeeState.NOT_INSTALLED;
                } else {
                    LogManager.d(logTag, "TA installation: success");
                    e.onNext(new InstallationProgress(InstallationState.INSTALLATION_SUCCESS, errorCode, startDate, endDate));
                    e.onComplete();
                    state = TeeState.INSTALLED;
                    // isReady observers are signalled only on this path: a successful install
                    // while the platform is not supported.
                    if (!SecurePlatformManager.isSupported()) {
                        installationSubject.onNext(true);
                    }
                }
            }
        })
                .subscribeOn(getTaScheduler());
    }

    private Observable<InstallationProgress> startTaInstallationStub(final Consent consent) {
        return null;
    }

    private Scheduler getTaScheduler() {
        return taScheduler;
    }

    @Override
    public Observable<String> observeTaVersion() {
        // defer reads the version at subscription time on the TA thread rather than when the
        // method is called. In RxJava 2, Observable.just rejects null, so a null version reaches
        // the subscriber as an error.
        return Observable.defer(new Callable<Observable<String>>() {
            @Override
            public Observable<String> call() throws Exception {
                return Observable.just(SecureCore.getInstance().getTaVersion());
            }
        })
                .subscribeOn(getTaScheduler());
    }

    @Override
    public Observable<Integer> removeKey(Cidpu cidpu) {
        LogManager.d(logTag, "removeKey()");
        // Emits 0 at once, on the caller's thread, without calling the core or using the
        // scheduler.
        return Observable.just((int) 0);
    }

    @Override
    public Observable<DerivationParameters> getDerivationParameters(Cidpu cidpu, byte nonce, byte algoId) {
        // cidpu.toString() runs here at call time, so a null cidpu throws to the caller instead of
        // through the stream.
        LogManager.d(logTag, "getDerivationParameters() Cidpu: " + cidpu.toString());
        return Observable.defer(new Callable<Observable<DerivationParameters>>() {
            @Override
            public Observable<DerivationParameters> call() {
                try {
                    long startDate = new Date().getTime();
                    byte[] challengeArray = SecureCore.getInstance().getDerivationParameters(cidpu.toString(), applicationId, nonce);
                    // The elapsed time in milliseconds, taken from two Date readings around the
                    // core call, is used only for logging.
                    long duration = new Date().getTime() - startDate;
                    LogManager.d(logTag, "Derivation parameters delay computation done in: " + duration + "ms");
                    if (challengeArray == null)
                        throw new RuntimeException("Error calculating Challenge Response");

                    return Observable.just(new DerivationParameters(challengeArray));
                } catch (Exception e) {
                    // Every failure, including the null-result case above, reaches the subscriber
                    // as a new RuntimeException that carries only the original message, not the
                    // cause.
                    throw new RuntimeException("Exception during challenge response calculation: " + e.getMessage());
                }
            }
        })
                .subscribeOn(getTaScheduler());
    }

    @Override
    public Observable<ChallengeResponse> installKey(final Cidpu cidpu, final byte protocolVersion, final ImmutableBytes challenge,
                                                    final byte command, final byte nonce, final byte algoId) {
        return Observable
                .defer(new Callable<Observable<ChallengeResponse>>() {
                    @Override
                    public Observable<ChallengeResponse> call() {
                        try {
                            LogManager.d(logTag, "Calculate Response parameters:  \n" +
                                    "Cidpu :" + Utils.getHexString(cidpu.toBytes()) + "\n" +
                                    "Challenge : " + Utils.getHexString(challenge.toBytes()) + "\n" +
                                    "Command = " + command + "\n" +
                                    "algoId = " + algoId + "\n" +
                                    "protocolVersion = " + nonce + "\n" +
                                    "securityVersion = " + protocolVersion);
                            LogManager.d(logTag, "Challenge response thread priority: " + Thread.currentThread().getPriority());
                            LogManager.d(logTag, "Challenge response process priority: " + android.os.Process.getThreadPriority(0));
                            long startDate = new Date().getTime();
                            // The response is computed from the cidpu string, applicationId, the
                            // raw challenge bytes, command and nonce.
                            byte[] certificateArray = SecureCore.getInstance().computeChallengeResponse(cidpu.toString(), applicationId, challenge.toBytes(), command, nonce);
                            long duration = new Date().getTime() - startDate;
                            // The 1300 ms threshold only changes the log level. A 1500 ms
                            // computation logs an error but still emits the response.
                            if (duration>1300) {
                                LogManager.e(logTag, "Challenge delay computation to long: " + duration + "ms. After 1300 ms the trx closes the connection.");
                            } else {
                                LogManager.d(logTag, "Challenge delay computation done in: " + duration + "ms");
                            }

                            if (certificateArray == null)
                                throw new RuntimeException("Error calculating Challenge Response");

                            return Observable.just(new ChallengeResponse(certificateArray));
                        } catch (Exception e) {
                            throw new RuntimeException("Exception during challenge response calculation: " + e.getMessage());
                        }
                    }
                })
                .subscribeOn(getTaScheduler());
    }

    @Override
    public Observable<CommandResult> verifyPin(Cidpu cidpu, PinInput pinCode) {
        LogManager.d(logTag, "presentPinCode() Cidpu: " + cidpu.toString());
        return Observable.defer(new Callable<Observable<CommandResult>>() {
            @Override
            public Observable<CommandResult> call() {
                try {
                    // The core takes the cidpu in string form and the PIN as raw bytes.
                    SecureCore.VerifyResult result = SecureCore.getInstance().presentPinCode(cidpu.toString(), pinCode.toBytes());
                    // Both values are narrowed to byte. The status is sent as its enum ordinal, so
                    // reordering the VerifyResult status constants changes the codes callers
                    // receive.
                    return Observable.just(new CommandResult((byte) result.remainingTries, (byte) result.status.ordinal()));
                } catch (Exception e) {
                    throw new RuntimeException("Exception during presentPinCode: " + e.getMessage());
                }
            }
        })
                .subscribeOn(getTaScheduler());
    }

    @Override
    public Observable<KeyTransaction> providePinRequest(Cidpu cidpu, KeyTransaction keyTransaction, byte bytePin) {
        LogManager.d(logTag, "providePinRequest(): " + Utils.getHexString(keyTransaction.getKeyBytes()));
        // Like the other TA calls, this runs on the TA scheduler so it is serialized with them.
        return Observable.defer(new Callable<Observable<KeyTransaction>>() {
            @Override
            public Observable<KeyTransaction> call() {
                try {
                    int ret = SecureCore.getInstance().providePinRequest(cidpu.toString(), bytePin, keyTransaction.getKeyBytes());
                    // A return of 0 re-emits the same transaction object. Any other value
                    // completes empty with no error, so subscribers must handle an empty result.
                    return (ret == 0) ? Observable.just(keyTransaction) : Observable.<KeyTransaction>empty();
                } catch (Exception e) {
                    throw new RuntimeException("Exception during providePinRequest(): " + e.getMessage());
                }
            }
        })
                .subscribeOn(getTaScheduler());
    }

    @Override
    public Observable<SyncData> syncTrx(final Cidpu cidpu, final TrxSyncSecret ssyncRequest) {
        // Read at call time, so the SyncData date is the request's date, not the time the platform
        // answers.
        final Date infoDate = ssyncRequest.getDate();
        return Observable.defer(new Callable<Observable<SyncData>>() {
            @Override
            public Observable<SyncData> call() {
                try {
                    LogManager.d(logTag, "getSSync:  \n" +
                            "Cidpu :" + Utils.getHexString(cidpu.toBytes()));

                    // The TA builds the sync request on the TA thread. The hex-encoded result is then
                    // sent to the platform together with platformAccountId.
                    byte[] ssyncResponseArray = SecureCore.getInstance().getSyncRequest(cidpu.toString(), applicationId, ssyncRequest.getSecret());

                    // Only a null array is rejected here. An empty array would be hex-encoded and
                    // sent.
                    if (ssyncResponseArray == null)
                        throw new RuntimeException("Error calculating SSync Data");

                    PlatformSyncRequestData requestData = new PlatformSyncRequestData(platformAccountId, Utils.byteArrayToHexString(ssyncResponseArray));
                    // Errors raised inside this platform stream reach the subscriber unwrapped,
                    // because the catch below covers only building the chain. observeOn moves the
                    // mapping onto the io scheduler so it does not occupy the TA thread.
                    return platformClient.requestSyncVal(requestData)
                            .observeOn(Schedulers.io())
                            .flatMap(new Function<String, Observable<SyncData>>() {
                                @Override
                                public Observable<SyncData> apply(String platformSyncDataResponse) {
                                    String timeSyncData = platformSyncDataResponse;
                                    LogManager.i(logTag, "timeSyncData received from platform : " + timeSyncData);
                                    // The platform's response string is stored unchanged as the
                                    // sync data, and the last argument is fixed to true.
                                    return Observable.just(new SyncData(cidpu.toString(), timeSyncData, infoDate, true));
                                }
                            });

                } catch (Exception e) {
                    throw new RuntimeException("Exception during SSync calculation: " + e.getMessage());
                }
            }
        })
                .subscribeOn(getTaScheduler());
    }

    @Override
    public Observable<InstallationProgress> install(final Consent consent) {
        return startTaInstallation(consent);
    }

    @Override
    public Observable<Integer> installNewVehicleKey(OfflineKey offlineKey) {
        LogManager.d(logTag, "installNewVehicleKey()");
        // Emits 0 at once without calling the core or using the scheduler.
        return Observable.just((int)0);
    }

    @Override
    public Observable<CommandResult> changePin(final PinInput currentPin, final PinInput newPin) {
        LogManager.d(logTag, "setPinCode()");
        return Observable.defer(new Callable<Observable<CommandResult>>() {
            @Override
            public Observable<CommandResult> call() {
                try {
                    // Unlike verifyPin, this passes getValue() of both PIN inputs and no cidpu.
                    // The result is mapped to CommandResult the same way.
                    SecureCore.VerifyResult result = SecureCore.getInstance().setPinCode(currentPin.getValue(), newPin.getValue());
                    LogManager.d(logTag, "set pin code, number of remaing tries: " + result.remainingTries );
                    return Observable.just(new CommandResult((byte) result.remainingTries, (byte) result.status.ordinal()));
                } catch (Exception e) {
                    throw new RuntimeException("Fail to set pin code: " + e.getMessage());
                }
            }
        })
                .subscribeOn(getTaScheduler());
    }

    @Override
    public Observable<CommandResult> unlockPin(final PinCode pinCode) {
        LogManager.d(logTag, "unlockPin()");
        return Observable.defer(new Callable<Observable<CommandResult>>() {
            @Override
            public Observable<CommandResult> call() {
                try {
                    // The code is passed as toBytes(), and the tries and status ordinal are mapped
                    // as in verifyPin.
                    SecureCore.VerifyResult result = SecureCore.getInstance().unlockPin(pinCode.toBytes());
                    LogManager.d(logTag, "unlockPin(): count:"+ result.remainingTries + ", err: " + result.status.name());
                    return Observable.just(new CommandResult((byte) result.remainingTries, (byte) result.status.ordinal()));
                } catch (Exception e) {
                    throw new RuntimeException("Exception during unlockPinCode(): " + e.getMessage());
                }
            }
        })
                .subscribeOn(getTaScheduler());
    }

    @Override
    public Observable<Integer> observeUpdateProgress(TaOperation taOperation) {

        return Observable.defer(new Callable<Observable<Integer>>() {
            @Override
            public Observable<Integer> call() {

                LogManager.d(logTag, "Process received taOperation ");

                try {
                    // A null payload throws "DGI_EMPTY", which the catch turns into the message
                    // "Fail to process ta operation: DGI_EMPTY".
                    if (taOperation.getData() == null)
                        throw new RuntimeException("DGI_EMPTY");

                    // Needs the static platformClient for the session id. On success the stream
                    // emits the single value 0.
                    SecureCore.getInstance().applyTaOperation(platformClient.getSession().getId(), taOperation.getData());
                    return Observable.just((int) 0);
                } catch (Exception e) {
                    throw new RuntimeException("Fail to process ta operation: " + e.getMessage());
                }
            }
        })
                .subscribeOn(getTaScheduler());
    }

    @Override
    public Observable<byte[]> transmit(final byte[] apdu) {
        return Observable.defer(new Callable<Observable<byte[]>>() {
            @Override
            public Observable<byte[]> call() {
                // Echoes the given array back unchanged. The only effect is that the emission
                // happens on the TA thread after queued TA work.
                return Observable.just(apdu);
            }
        })
                .subscribeOn(getTaScheduler());
    }

    @Override
    public String signStringForPlatformRequest(final String requestValue, final String dateStamp) {
        LogManager.v(logTag, "signStringForPlatformRequest()");
        // Blocks the caller until the TA thread produces the signature, so it must not be invoked
        // from the TA thread. The dateStamp argument is not passed to the core.
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                try {
                    byte[] bytesSignature = SecureCore.getInstance().signStringForPlatformRequest(requestValue);
                    // The signature is returned to callers as a hex string.
                    e.onNext(Utils.byteArrayToHexString(bytesSignature));
                } catch (Exception e1) {
                    Log.e(logTag, "Fail to compute signature", e1);
                    // blockingFirst rethrows this error to the caller. The onComplete that follows
                    // has no effect, because the emitter has already terminated.
                    e.onError(e1);
                }
                e.onComplete();
            }
        })
                .subscribeOn(getTaScheduler())
                .blockingFirst();
    }

    @Override
    public Completable acknowledgeChallengeResponseCompletable(byte[] data) {
        // Only logs on the TA thread. The data argument is not sent anywhere.
        return Completable
                .fromAction(new Action() {
                    @Override
                    public void run() throws Exception {
                        LogManager.d(logTag, "acknowledgeChallengeResponse data");
                    }
                })
                .subscribeOn(getTaScheduler());
    }

    @Override
    public Observable<List<KeyMetaData>> listKeys() {
        // Applies no subscribeOn of its own, so it runs on the subscriber's thread. listAllKeys is
        // the variant that moves it onto the TA scheduler.
        return Observable.create(new ObservableOnSubscribe<List<KeyMetaData>>() {
            @Override
            public void subscribe(ObservableEmitter<List<KeyMetaData>> e) {

                // When the TA is not INSTALLED, the stream ends with no list.
                if (state != TeeState.INSTALLED) {
                    e.onComplete();
                    return;
                }

                ArrayList<SecureCore.VirtualKeyInfo> virtualKeyList;
                try {
                    virtualKeyList = SecureCore.getInstance().readVirtualKeys(applicationId);
                } catch (Exception el) {
                    // Throwing inside create's subscribe routes the error to onError with the
                    // VK_MANAGER_ERROR code.
                    throw InBlueLib.IBException.createRxException(InBlueLibError.VK_MANAGER_ERROR, "Fail to extract virtual keys from storage: " + el.getMessage(), el);
                }

                if (virtualKeyList == null) {
                    throw InBlueLib.IBException.createRxException(InBlueLibError.VK_MANAGER_ERROR, "virtualKeyList is null", null);
                }
                LogManager.i(logTag, "Virtual key list size: " + virtualKeyList.size());

                List<KeyMetaData> metaDataList = new ArrayList<>();

                // Maps each key, keeping the core's order. An empty core list still emits an empty
                // list, unlike the not-installed case, which emits nothing.
                for (SecureCore.VirtualKeyInfo vk : virtualKeyList) {
                    metaDataList.add(
                            new KeyMetaData(
                                    vk.getCidpuBytes(),
                                    vk.getTsrBytes(),
                                    vk.getStartDateBytes(),
                                    vk.getEndDateBytes(),
                                    vk.getRights()
                            ));
                }

                e.onNext(metaDataList);
                e.onComplete();

            }
        });
    }

    @Override
    public Observable<InstallationProgress> uninstall(Consent consent) {
        return startTaInstallationStub(consent);
    }

    @Override
    public Observable<InstallationProgress> observeInstallation() {
        return null;
    }

    @Override
    public Observable<List<KeyMetaData>> listAllKeys() {
        // Runs the read on the TA thread and delivers the list on a fresh thread.
        return listKeys().subscribeOn(getTaScheduler()).observeOn(Schedulers.newThread());
    }

    @Override
    public boolean isInstalled() {
        // Runs synchronously on the caller's thread and asks the core directly, without consulting
        // the state field.
        return SecureCore.getInstance().isTaInstalled();
    }

    @Override
    public String getServiceId() throws Exception {
        // Runs synchronously on the caller's thread, outside the TA scheduler.
        return SecureCore.getInstance().getServiceId();
    }

    @Override
    public Observable<CommandResult> getPinCodeStatus() {
        LogManager.d(logTag, "getPinCodeStatus()");
        return Observable.defer(
                new Callable<Observable<CommandResult>>(){
                    @Override
                    public Observable<CommandResult> call() {
                        try {
                            // Maps the result the same way as verifyPin: remaining tries and
                            // status ordinal, both as bytes.
                            SecureCore.VerifyResult result = SecureCore.getInstance().getPinCodeStatus();
                            LogManager.d(logTag, "getPinCodeStatus(): count:" + result.remainingTries + ", err: " + result.status.name());
                            return Observable.just(new CommandResult((byte) result.remainingTries, (byte) result.status.ordinal()));
                        } catch (Exception e) {
                            throw new RuntimeException("Exception during getPinCodeStatus(): " + e.getMessage());
                        }
                    }
                }
        ).subscribeOn(getTaScheduler());
    }

    @Override
    public Observable<Integer> generateSidpr() {
        LogManager.d(logTag, "generateSidpr()");
        // Emits 0 at once without calling the core.
        return Observable.just((int) 0);
    }

    @Override
    public String getTaId() throws Exception {
        return SecureCore.getInstance().getTaId();
    }

    @Override
    public BootstrapStatus getBootstrapStatus() {
        // A constant, so requiresKeyRotation as written returns false.
        return BootstrapStatus.NO_NEED_FOR_BOOTSTRAP;
    }

    @Override
    public Observable<Boolean> isReady() {
        // Returns the subject itself. It emits only true, only after a successful install while
        // the platform is unsupported, and it never completes.
        return installationSubject;
    }

    @Override
    public String getAccessId(){
        LogManager.v(logTag, "getAccessId()");
        // This blocks like signStringForPlatformRequest, so the same rule applies: it must not be invoked from the
        // TA thread. A TA failure is rethrown by blockingFirst.
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                try {
                    emitter.onNext(SecureCore.getInstance().getAccessId());
                } catch (Exception e) {
                    emitter.onError(e);
                }
                emitter.onComplete();
            }
        }).subscribeOn(getTaScheduler()).blockingFirst();
    }

    @Override
    public String getDeviceFingerprint() throws Exception {
        // Runs synchronously on the caller's thread, outside the TA scheduler.
        return SecureCore.getInstance().getDeviceFingerprint();
    }

    @Override
    public Observable<CommandResult> getPukCodeStatus() {
        LogManager.d(logTag, "getPukCodeStatus()");
        return Observable.defer(new Callable<Observable<CommandResult>>(){
                    @Override
                    public Observable<CommandResult> call() {
                        try {
                            // Reads the PUK status and maps remaining tries and status ordinal
                            // exactly as the PIN status calls do.
                            SecureCore.VerifyResult result = SecureCore.getInstance().getPukCodeStatus();
                            LogManager.d(logTag, "getPinCodeStatus(): count:" + result.remainingTries + ", err: " + result.status.name());
                            return Observable.just(new CommandResult((byte) result.remainingTries, (byte) result.status.ordinal()));
                        } catch (Exception e) {
                            throw new RuntimeException("Exception during getPukCodeStatus(): " + e.getMessage());
                        }
                    }
                }
        ).subscribeOn(getTaScheduler());
    }

    @Override
    public Observable<Sidpu> getSidpu() {
        return Observable.defer(new Callable<Observable<Sidpu>>() {
            @Override
            public Observable<Sidpu> call() {
                try {
                    // A length or null failure in readSidpu arrives nested, as "Exception
                    // retrieving Sidpu from TA : Error retrieving Sidpu…".
                    return Observable.just(readSidpu());
                } catch (Exception e) {
                    throw new RuntimeException("Exception retrieving Sidpu from TA : " + e.getMessage());
                }
            }
        })
                .subscribeOn(getTaScheduler());
    }

    @Override
    public Observable<Integer> getMaxNumberOfKeys() {
        LogManager.d(logTag, "getMaxNumberOfKeys()");
        return Observable.defer(new Callable<Observable<Integer>>() {
            @Override
            public Observable<Integer> call() {
                try {
                    // The core's count is read at subscription time on the TA thread.
                    return Observable.just( SecureCore.getInstance().getMaxNumberOfKeys());
                } catch (Exception e) {
                    throw new RuntimeException("Error retrieving max number of keys" + e.getMessage());
                }
            }
        })
                .subscribeOn(getTaScheduler());
    }

    @Override
    public void clearCache() {
        LogManager.d(logTag, "Clear tee data");

        // The directory sits under the app's private files directory, in the "tee" folder.
        final File teeDir = new File(appContext.getFilesDir().getAbsolutePath(), teeDirectoryName);

        // listFiles returns null when the directory is missing, and nothing is deleted in that
        // case.
        File[] files = teeDir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Deletes only direct children. File.delete fails on a non-empty subdirectory, the
                // result is ignored, and the tee directory itself is kept.
                file.delete();
            }
        }
    }

    public void reset() {
        // noop
    }

    @Override
    public String getTeeId() throws Exception {
        // The core receives the application context, not whatever context the manager was built
        // with.
        Context appContext = this.appContext.getApplicationContext();
        return SecureCore.getInstance().getTeeId(appContext);
    }

    /**
     * Core initialization runs on the TA thread at subscription. On success the stream emits this
     * manager so calls can be chained after it.
     */
    public Observable<TeeManager> initialize() {
        LogManager.d(logTag, "Initializing TeeManager...");
        return Observable.defer(new Callable<Observable<TeeManager>>() {
            @Override
            public Observable<TeeManager> call() {
                try {
                    SecureCore.getInstance().initialize(appContext);
                    LogManager.d(logTag, "mpffaeplllpfokcnokbhhoaaomdaoecp initialization: success");
                } catch (Exception e) {
                    LogManager.e(logTag, "mpffaeplllpfokcnokbhhoaaomdaoecp initialization: failure", e);
                    // On failure the error carries MSR_FAILURE, and state is left unchanged.
                    throw InBlueLib.IBException.createRxException(InBlueLibError.MSR_FAILURE, e.getMessage(), e);
                }
                // State is derived from the core's own installed flag. Until this runs, state
                // stays NOT_INSTALLED and listKeys emits nothing.
                final boolean isInitialized = SecureCore.getInstance().isTaInstalled();
                state = (isInitialized) ? TeeState.INSTALLED : TeeState.NOT_INSTALLED;
                return Observable.just(TeeManager.this);
            }
        })
                .subscribeOn(getTaScheduler());
    }

    public String getTeeIdentifier() {
        // Runs synchronously on the caller's thread, outside the TA scheduler.
        return SecureCore.getInstance().getTeeIdentifier();
    }

    public String getTeeVersion() throws Exception {
        return SecureCore.getInstance().getTeeVersion();
    }

    public String getTeeVendor() {
        return SecureCore.getInstance().getTeeVendor();
    }

    public boolean requiresKeyRotation() {
        // True only when getBootstrapStatus reports KEY_ROTATION_NEEDED.
        return getBootstrapStatus() == BootstrapStatus.KEY_ROTATION_NEEDED;
    }

}
