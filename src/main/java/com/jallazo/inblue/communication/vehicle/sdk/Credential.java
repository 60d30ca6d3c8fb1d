package com.jallazo.inblue.communication.vehicle.sdk;

import io.reactivex.Completable;
import io.reactivex.Observable;

/**
 * Credential operations interface. It should implement based on used platform
 */
public interface Credential {
    /**
     * Get derivation parameters
     * Corresponding to the key derivation parameters format
     * @param rndSeed the random seed
     * @param transportMediaCategory the transport media category
     * @param  mediaDiversifier: the media diversifier
     * @return the derivation parameters
     */
    public Observable<byte[]> createDerivationParametersObservable(final byte[] rndSeed,final byte transportMediaCategory,final byte mediaDiversifier);
    /**
     * Get challenge response
     * @param derivationParameters the derivation parameters
     * @param key_entry_ID the key entry ID used for ECU authentication
     * @param UniqueCustomerId_ECU  Unique Customer ID
     * @param transportMedia:  same value as media diversifier
     * @param transportMediaAssociated media diversifier TLV value
     */
    public Observable<byte[]> createChallengeResponseObservable(final byte[] derivationParameters,final byte key_entry_ID,final byte[] UniqueCustomerId_ECU,final byte transportMedia,final byte transportMediaAssociated,final byte transportMediaDiversifier);

    /**
     * Acknowledge the status of confirmation received from vehicle
     * The crypto engine use the status to update the final session key
     * @param challengeResponse the challengeResponse to updated to crypto engine
     */
    public Completable acknowledgeChallengeResponseCompletable(final byte[] challengeResponse);


}
