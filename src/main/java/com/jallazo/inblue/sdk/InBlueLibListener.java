package com.jallazo.inblue.sdk;

import com.jallazo.inblue.sdk.lib.InBlueLibListenerCommon;

/**
 * Interface used to send messages from the {@link InBlueLib} to an application: the common
 * callbacks plus the PIN code request of a vehicle.
 */
public interface InBlueLibListener extends InBlueLibListenerCommon {

	/**
	 * Called when a vehicle asks for the PIN code; answer with
	 * {@link InBlueLib#presentPinCode(Vehicle, String)}.
	 *
	 * @param vehicle the vehicle asking for the PIN code
	 */
	public void onPinCodeRequested(Vehicle vehicle);
}
