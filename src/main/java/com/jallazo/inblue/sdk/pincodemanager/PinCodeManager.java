/*
 * Runs PIN and PUK operations against a virtual key gateway and reports their outcomes on two hot
 * subjects, one of TrustedAppState values and one of InBlueLibError values. Each public action
 * sends a request, reacts to the CommandResult in a side-effect step, and then subscribes a fresh
 * status observer that turns WRONG_PIN and PIN_BLOCKED into errors. Construction subscribes at
 * once to PIN requests from the key observable. An accepted request marks the matching vehicle as
 * awaiting a PIN, and submitPinCode requires that mark before it verifies anything. The counter
 * getters block the calling thread until the gateway emits.
 */
package com.jallazo.inblue.sdk.pincodemanager;

import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.lib.TrustedAppState;
import com.jallazo.inblue.sdk.vehiclemanager.InternalVehicle;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleManager;
import com.jallazo.inblue.sdk.vehiclemanager.access.KeyObservable;
import com.jallazo.inblue.sdk.virtualkeymanager.Cidpu;
import com.jallazo.inblue.sdk.virtualkeymanager.CommandResult;
import com.jallazo.inblue.sdk.virtualkeymanager.KeyTransaction;
import com.jallazo.inblue.sdk.virtualkeymanager.PinCode;
import com.jallazo.inblue.sdk.virtualkeymanager.PinInput;
import com.jallazo.inblue.sdk.virtualkeymanager.TeeManager;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyGateway;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

public class PinCodeManager {
    private static final String TAG = "IBL/PinCodeManager";

    /**
     * A PublishSubject delivers only to subscribers present at emission, so states emitted before
     * getStatusObservable is subscribed are lost.
     */
    private final PublishSubject<TrustedAppState> statusSubject;
    private final PublishSubject<InBlueLibError> errorSubject;

    private final VehicleManager vehicleManager;
    private final VirtualKeyGateway virtualKeyManager;
    /**
     * The same gateway object cast to TeeManager; construction throws ClassCastException if the
     * gateway is not a TeeManager.
     */
    private final TeeManager virtualKeyManagerImpl;
    private final KeyObservable accessManager;

    public PinCodeManager(KeyObservable pinRequestSource, VirtualKeyGateway keyGateway, VehicleManager vehicleManager) {
        accessManager = pinRequestSource;
        virtualKeyManager = keyGateway;
        virtualKeyManagerImpl = (TeeManager) keyGateway;
        this.vehicleManager = vehicleManager;

        statusSubject = PublishSubject.create();
        errorSubject = PublishSubject.create();

        // This must follow subject creation, because the pin request observers emit on
        // errorSubject, which would otherwise still be null when a request arrives.
        observePinRequests();
    }

    public void refreshPinCodeStatus() {
        fetchPinCodeStatus();
    }

    private void fetchPinCodeStatus() {
        // PIN_NOT_SET and PIN_BLOCKED become status events here, and any other result is only
        // logged. The shared observer also reacts to PIN_BLOCKED, so that result yields
        // PIN_CODE_BLOCKED status twice plus one PIN_CODE_BLOCKED error.
        virtualKeyManager.getPinCodeStatus()
            .doOnNext(new Consumer<CommandResult>() {
                @Override
                public void accept(CommandResult commandResult) throws Exception {
                    if (commandResult.getError().equals(CommandResult.CommandErrorCode.PIN_NOT_SET)) {
                        LogManager.d(TAG, "getPinCodeStatus() : PIN not set");
                        statusSubject.onNext(TrustedAppState.PIN_CODE_NOT_SET);
                    } else if (commandResult.getError().equals(CommandResult.CommandErrorCode.PIN_BLOCKED)) {
                        LogManager.d(TAG, "getPinCodeStatus() : PIN blocked");
                        statusSubject.onNext(TrustedAppState.PIN_CODE_BLOCKED);
                    } else {
                        LogManager.d(TAG, "getPinCodeStatus() : OK");
                    }
                }
            }).subscribe(createPinStatusObserver());
    }

    public void unlockPin(String puk) {
        sendUnlockPin(puk);
    }

    private void sendUnlockPin(String puk) {
        // doAfterNext runs after the shared observer has handled the result, so for WRONG_PIN the
        // WRONG_PIN_CODE error is emitted before the PIN_CODE_BLOCKED status. A wrong PUK leaves
        // the PIN blocked, PIN_BLOCKED maps to PUK_CODE_BLOCKED, and any other code emits no
        // status.
        virtualKeyManager.unlockPin(new PinCode(puk))
            .doAfterNext(new Consumer<CommandResult>() {
                @Override
                public void accept(CommandResult commandResult) throws Exception {
                    if (commandResult.getError().equals(CommandResult.CommandErrorCode.NO_ERRROR)) {
                        LogManager.d(TAG, "unlockPin() success");
                        statusSubject.onNext(TrustedAppState.READY);
                    } else if (commandResult.getError().equals(CommandResult.CommandErrorCode.WRONG_PIN)) {
                        LogManager.d(TAG, "unlockPin() fail");
                        statusSubject.onNext(TrustedAppState.PIN_CODE_BLOCKED);
                    } else if (commandResult.getError().equals(CommandResult.CommandErrorCode.PIN_BLOCKED)) {
                        LogManager.d(TAG, "unlockPin() blocked");
                        statusSubject.onNext(TrustedAppState.PUK_CODE_BLOCKED);
                    }
                }
            }).subscribe(createPinStatusObserver());
    }

    public void submitPinCode(Vehicle dvCar, String pinCode) {
        // A format failure is reported on errorSubject and nothing is sent to the gateway.
        PinInput pinInput = new PinInput(pinCode);

        if (!pinInput.isValid()) {
            errorSubject.onNext(InBlueLibError.WRONG_PIN_FORMAT);
            LogManager.d(TAG, "Not valid format pin code, can't proceed to next step !");
            return;
        }
        sendPinCode(dvCar, pinInput);
    }

    private void sendPinCode(final Vehicle car, PinInput pinInput) {
        // An unknown key (null vehicle) and a vehicle with no pending request are both reported as
        // PIN_CODE_NOT_NEEDED. The flag is set by the virtual key pin request observer further
        // down.
        final InternalVehicle internalVehicle = vehicleManager.getVehicleByKey(Cidpu.fromHex(car.getVirtualKey().getCidpu()));

        if (internalVehicle == null || !internalVehicle.isPinCodeRequested()) {
            errorSubject.onNext(InBlueLibError.PIN_CODE_NOT_NEEDED);
            LogManager.d(TAG, "The pin code is not requested, can't proceed to next step !");
            return;
        }

        // Decodes the same hex CIDPU a second time for the verify call.
        Cidpu cidpu = Cidpu.fromHex(car.getVirtualKey().getCidpu());

        // handlePinResponse updates the vehicle's flag before the shared observer emits any
        // WRONG_PIN_CODE or PIN_CODE_BLOCKED error.
        virtualKeyManager.verifyPin(cidpu, pinInput)
                .doOnNext(new Consumer<CommandResult>() {
                    @Override
                    public void accept(CommandResult pinRes) throws Exception {
                        handlePinResponse(pinRes, internalVehicle);
                    }
                }).subscribe(createPinStatusObserver());
    }

    public void changePinCode(String oldPin, String newPin) {
        sendSetPinCode(oldPin, newPin);
    }

    private void sendSetPinCode(String oldPin, String newPin) {
        // Neither PIN is format-checked here. Only NO_ERRROR changes status; failures reach
        // subscribers solely through the shared observer, for example WRONG_PIN becomes a
        // WRONG_PIN_CODE error.
        virtualKeyManager.changePin(new PinInput(oldPin), new PinInput(newPin))
            .doOnNext(new Consumer<CommandResult>() {
                @Override
                public void accept(CommandResult commandResult) throws Exception {
                    if (commandResult.getError().equals(CommandResult.CommandErrorCode.NO_ERRROR)) {
                        LogManager.d(TAG, "setPinCode() success");
                        statusSubject.onNext(TrustedAppState.READY);
                    }
                }
            }).subscribe(createPinStatusObserver());
    }

    /**
     * Keeps the vehicle's request flag set only for WRONG_PIN, so the user can retry. Success and
     * every other code clear it, so after a PIN_BLOCKED answer submitPinCode rejects input with
     * PIN_CODE_NOT_NEEDED until a new pin request arrives.
     */
    private void handlePinResponse(CommandResult pinRes, InternalVehicle internalVehicle) {
        switch (pinRes.getError()) {
            case NO_ERRROR :
                internalVehicle.setPinCodeRequested(false);
                LogManager.d(TAG, "present Pin Code success");
                return;
            case WRONG_PIN :
                internalVehicle.setPinCodeRequested(true);
                LogManager.d(TAG, "Pin Code wrong");
                return;
            default :
                internalVehicle.setPinCodeRequested(false);
        }
    }

    public int getPinCounter() {
        return readPinCounter();
    }

    private int readPinCounter() {
        // Blocks until the first status result and returns its code widened to int, so -1 stays -1
        // rather than 255. The result's error code is ignored and nothing is emitted on either
        // subject. blockingFirst throws if the stream errors or completes empty.
        return virtualKeyManager.getPinCodeStatus().map(new Function<CommandResult, Integer>() {
            @Override
            public Integer apply(CommandResult commandResult) throws Exception {
                return (int)Byte.valueOf(commandResult.getCode());
            }
        }).blockingFirst();
    }

    public int getPukCounter() {
        return readPukCounter();
    }

    /**
     * Same blocking read as the PIN counter, but it goes through getPukCodeStatus.
     */
    private int readPukCounter() {
        return virtualKeyManager.getPukCodeStatus().map(new Function<CommandResult, Integer>() {
            @Override
            public Integer apply(CommandResult commandResult) throws Exception {
                return (int)Byte.valueOf(commandResult.getCode());
            }
        }).blockingFirst();
    }

    /**
     * Each call builds a new observer. It emits nothing for NO_ERRROR or PIN_NOT_SET, and stream
     * errors are only logged, so a failed request produces no event for subscribers.
     */
    private Observer<CommandResult> createPinStatusObserver() {
        return new Observer<CommandResult>() {
            @Override
            public void onSubscribe(Disposable d) {
                LogManager.d(TAG, "PinCodeStatusObserver: onSubscribe()");
            }

            @Override
            public void onNext(CommandResult commandResult) {
                if (commandResult.getError().equals(CommandResult.CommandErrorCode.WRONG_PIN)) {
                    errorSubject.onNext(InBlueLibError.WRONG_PIN_CODE);
                } else if (commandResult.getError().equals(CommandResult.CommandErrorCode.PIN_BLOCKED)) {
                    errorSubject.onNext(InBlueLibError.PIN_CODE_BLOCKED);
                    statusSubject.onNext(TrustedAppState.PIN_CODE_BLOCKED);
                }
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(TAG, "PinCodeStatusObserver: onError()" + e.getMessage());
            }

            @Override
            public void onComplete() {
                LogManager.d(TAG, "PinCodeStatusObserver: onComplete()");
            }
        };
    }

    private void observePinRequests() {
        // If the request stream errors or completes, that is only logged, and no further pin
        // requests are handled for the life of this manager.
        accessManager.observePinRequests().subscribe(createPinRequestObserver());
    }

    private Observer<KeyTransaction> createPinRequestObserver() {
        return new Observer<KeyTransaction>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(KeyTransaction keyTransaction) {
                handlePinRequest(keyTransaction);
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(TAG, "PinRequestObserver : onError()" + e.getMessage());
            }

            @Override
            public void onComplete() {
                LogManager.w(TAG, "PinRequestObserver : onComplete()");
            }
        };
    }

    private void handlePinRequest(KeyTransaction trx) {
        // Looks the vehicle up by its transaction rather than by key. An unknown transaction is
        // dropped with a log, and nothing is reported on errorSubject.
        InternalVehicle internalVehicle = vehicleManager.findVehicleByTrx(trx.getTrx());
        if (internalVehicle == null) {
            LogManager.e(TAG, "Error, vehicle not found during PinRequest");
            return;
        }

        // Every scan-info version other than V4 uses device code 1.
        byte deviceCode = 1;

        // Scan info version 4 requires device code 3
        if (trx.getTrx().getScanInfo().getVersion() == ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V4) {
            deviceCode = 3;
        }

        Cidpu cidpu = Cidpu.fromHex(internalVehicle.getVirtualKey().getCidpu());

        // Each request gets its own observer, so each tracks its own accepted flag.
        virtualKeyManager.providePinRequest(cidpu, trx, deviceCode)
            .subscribe(createVirtualKeyPinRequestObserver());
    }

    private Observer<KeyTransaction> createVirtualKeyPinRequestObserver() {
        return new Observer<KeyTransaction>() {
            // Set by the first emitted transaction and read in onComplete to tell an accepted
            // request from one that completed empty.
            private boolean accepted;

            @Override
            public void onSubscribe(Disposable d) {
                LogManager.e(TAG, "VirtualKeyManagerPinRequest onSubscribe()");
            }

            @Override
            public void onNext(KeyTransaction kptrx) {
                accepted = true;
                LogManager.d(TAG, "Pin Request OK, requesting PIN to user");
                // Finds the vehicle from the transaction returned by the gateway and marks it,
                // which is what lets sendPinCode accept a PIN for it.
                InternalVehicle intVe = vehicleManager.findVehicleByTrx(kptrx.getTrx());
                if (intVe == null) {
                    LogManager.e(TAG, "Error, internalVehicle not found during PinRequest");
                } else {
                    intVe.setPinCodeRequested(true);
                }
            }

            @Override
            public void onError(Throwable e1) {
                LogManager.e(TAG, "VirtualKeyManagerPinRequest Error: " + e1.getMessage());
                // A failed gateway call reports INVALID_CREDENTIALS just as a rejection does.
                // onComplete does not run after onError, so it is reported once.
                errorSubject.onNext(InBlueLibError.INVALID_CREDENTIALS);
            }

            /**
             * The key manager completes without a transaction when it rejects the request: that
             * is reported as INVALID_CREDENTIALS.
             */
            @Override
            public void onComplete() {
                if (!accepted) {
                    LogManager.e(TAG, "Rejected PIN Request");
                    errorSubject.onNext(InBlueLibError.INVALID_CREDENTIALS);
                }
            }
        };
    }

    /**
     * Returns the subject itself, so subscribers see only events emitted after they subscribe.
     */
    public Observable<TrustedAppState> getStatusObservable() {
        return statusSubject;
    }

    public Observable<InBlueLibError> getErrorObservable() {
        return errorSubject;
    }
}
