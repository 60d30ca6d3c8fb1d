package com.jallazo.inblue.sdk.lib;

import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.Vehicle;

import java.util.List;

/**
 * Interface used to send messages from the InBlue library to an application.
 * <br/>
 * You need to implement this interface in order to receive callbacks after calls to the {@link InBlueLib}
 */
public interface InBlueLibListenerCommon {
	
	/**
	 * 
	 * Called when an error occurred
	 * @param error the error code
	 */
	public void onError(InBlueLib.Error error);
	

	/**
	 * Called when InBlueLib has initialized
	 * @param throwable the error
	 */
	public void onInit(Throwable throwable);
	
	/**
	 * Called when the key loading status is reported
	 * @param keyLoadingStatus the key loading status
	 */
	public void onKeyLoading(InBlueLib.KeyStatus keyLoadingStatus);
	

	/**
	 * Called when an update of the car is received
	 */
	public void onUpdate(List<? extends Vehicle> vehicles);
	
	
	/**
	 * Called when an the InBlue state has changed.
	 * 
	 * @param state the InBlue state
	 */
	public void onStateHasChanged(InBlueLib.State state);
	
}
