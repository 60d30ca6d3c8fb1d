package com.jallazo.inblue.sdk.virtualkeymanager;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.util.List;

public interface VirtualKeyGateway {

    Observable<Integer> getAttempts(Cidpu cidpu);

    /**
     * Implementations return streams. Input types such as Cidpu and ImmutableBytes carry already
     * checked or copied bytes.
     */
    Observable<DerivationParameters> requestChallenge(Cidpu cidpu, byte keySlot, byte masterKeySlot);

    /**
     * The challenge response arrives as ImmutableBytes, so the caller's array cannot change it
     * after the call.
     */
    Observable<ChallengeResponse> installKey(Cidpu cidpu, byte offset, ImmutableBytes challengeResponse, byte keyGeneration, byte anchorKeySlot, byte keySlot);

    Observable<CommandResult> verifyPin(Cidpu cidpu, PinInput pinCode);

    Observable<KeyTransaction> sendCommand(Cidpu cidpu, KeyTransaction key, byte command);

    Observable<SyncData> syncTrx(Cidpu cidpu, TrxSyncSecret syncSecret);

    Observable<Integer> installOfflineKey(OfflineKey offlineKey);

    Observable<CommandResult> changePin(PinInput oldPin, PinInput newPin);

    Observable<CommandResult> submitPinCode(PinCode oldPin);

    Observable<byte[]> transmit(byte[] command);

    String encodeValue(String tsr, String startDate);

    Completable acknowledgeChallengeResponseCompletable(byte[] challengeResponseResult);

    Observable<List<KeyMetaData>> listKeys();

    Observable<List<KeyMetaData>> listAllKeys();

    Observable<CommandResult> unlockVehicle();

    Observable<Integer> getKeyCount();

    Observable<Boolean> isReady();

    String getVehicleIdentifier();

    Observable<CommandResult> lockDoors();

    Observable<Sidpu> getSidpu();

    Observable<Integer> getPinAttempts();
}
