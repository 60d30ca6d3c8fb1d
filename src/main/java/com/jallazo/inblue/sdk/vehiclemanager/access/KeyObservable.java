package com.jallazo.inblue.sdk.vehiclemanager.access;

import com.jallazo.inblue.sdk.virtualkeymanager.KeyTransaction;

import io.reactivex.Observable;

/**
 * Exposes a {@link Observable} of type {@link KeyTransaction}. It is used to observe keys.
 */
public interface KeyObservable {
    /**
     * Exposes a {@link Observable} of {@link KeyTransaction}.
     *
     * @see KeyTransaction
     */
    Observable<KeyTransaction> observePinRequests();
}
