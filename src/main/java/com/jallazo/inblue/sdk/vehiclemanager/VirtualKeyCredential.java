/*
 * Adapts a VirtualKeyGateway to the Credential interface by converting raw byte arrays into the
 * gateway's key types (Cidpu, ImmutableBytes) and mapping each gateway result back to bytes with
 * toBytes. When constructed with a null gateway, each method returns a harmless default instead:
 * an already-completed Completable or an Observable emitting one empty byte array.
 */
package com.jallazo.inblue.sdk.vehiclemanager;

import com.jallazo.inblue.communication.vehicle.sdk.Credential;
import com.jallazo.inblue.sdk.virtualkeymanager.ChallengeResponse;
import com.jallazo.inblue.sdk.virtualkeymanager.Cidpu;
import com.jallazo.inblue.sdk.virtualkeymanager.DerivationParameters;
import com.jallazo.inblue.sdk.virtualkeymanager.ImmutableBytes;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyGateway;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.functions.Function;

public class VirtualKeyCredential implements Credential
{
	private final VirtualKeyGateway keyService;

	public VirtualKeyCredential(VirtualKeyGateway service)
	{

		keyService = service;
	}

	@Override
	public Completable acknowledgeChallengeResponseCompletable(byte[] cert)
	{
		if (keyService != null)
		{
			return keyService.acknowledgeChallengeResponseCompletable(cert);
		}
		return Completable.complete();
	}

	@Override
	public Observable<byte[]> createChallengeResponseObservable(byte[] cidpubBytes, byte SC, byte[] sidpubBytes, byte TX, byte RX, byte flags)
	{
		if (keyService != null)
		{
			// The byte arguments SC, TX, RX and flags pass through unchanged; only the two
			// identifier arrays are wrapped.
			return keyService.installKey(Cidpu.fromBytes(cidpubBytes), SC, ImmutableBytes.of(sidpubBytes), TX, RX, flags)
							 .map(new Function<ChallengeResponse, byte[]>()
							 {
								 @Override
								 public byte[] apply(ChallengeResponse challengeResponse)
								 {
									 return challengeResponse.toBytes();
								 }
							 });
		}
		return Observable.just(new byte[0]);
	}

	@Override
	public Observable<byte[]> createDerivationParametersObservable(byte[] cidpubBytes, byte capacity, byte cidpuSC)
	{
		if (keyService != null)
		{
			// Each DerivationParameters item emitted by the gateway becomes one byte array, so the
			// result emits as many items as the gateway does.
			return keyService.getDerivationParameters(Cidpu.fromBytes(cidpubBytes), capacity, cidpuSC)
							 .map(new Function<DerivationParameters, byte[]>()
							 {
								 @Override
								 public byte[] apply(DerivationParameters serialDerivationParameters)
								 {
									 return serialDerivationParameters.toBytes();
								 }
							 });
		}
		return Observable.just(new byte[0]);
	}
}
