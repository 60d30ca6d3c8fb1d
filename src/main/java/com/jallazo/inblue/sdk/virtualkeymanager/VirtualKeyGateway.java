/*
 * Declares the device-side key operations as RxJava 2 streams keyed mostly by a Cidpu. Most
 * methods return an Observable that emits the result type, such as the CommandResult whose decoded
 * error reports PIN outcomes, while acknowledgeChallengeResponseCompletable returns a Completable
 * that only signals completion or failure. signStringForPlatformRequest and getAccessId return
 * their String directly instead of through a stream.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.util.List;

public interface VirtualKeyGateway {

    Observable<Integer> removeKey(Cidpu cidpu);

    Observable<DerivationParameters> getDerivationParameters(Cidpu cidpu, byte keySlot, byte masterKeySlot);

    Observable<ChallengeResponse> installKey(Cidpu cidpu, byte offset, ImmutableBytes challengeResponse, byte keyGeneration, byte anchorKeySlot, byte keySlot);

    Observable<CommandResult> verifyPin(Cidpu cidpu, PinInput pinCode);

    Observable<KeyTransaction> providePinRequest(Cidpu cidpu, KeyTransaction key, byte deviceCode);

    Observable<SyncData> syncTrx(Cidpu cidpu, TrxSyncSecret syncSecret);

    Observable<Integer> installNewVehicleKey(OfflineKey offlineKey);

    Observable<CommandResult> changePin(PinInput oldPin, PinInput newPin);

    Observable<CommandResult> unlockPin(PinCode puk);

    Observable<byte[]> transmit(byte[] command);

    String signStringForPlatformRequest(String stringToSign, String dateStamp);

    Completable acknowledgeChallengeResponseCompletable(byte[] challengeResponseResult);

    Observable<List<KeyMetaData>> listKeys();

    Observable<List<KeyMetaData>> listAllKeys();

    Observable<CommandResult> getPinCodeStatus();

    Observable<Integer> generateSidpr();

    Observable<Boolean> isReady();

    String getAccessId();

    Observable<CommandResult> getPukCodeStatus();

    Observable<Sidpu> getSidpu();

    Observable<Integer> getMaxNumberOfKeys();
}
