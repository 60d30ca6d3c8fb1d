/*
 * Records wall-clock timestamps for the phases of one command and turns them into a
 * Vehicle.CommandInfo. onCommandSent must come first because it resets every field, including the
 * success flag; the authentication and success calls then fill in the rest before getLastInfo
 * reads them.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access;

import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

/**
 * This class provides a set of functions for the time measurement duration of  commands actions.
 */
public class CommandInfoManager
{
	//===============================================================================================
	private static final String LOG_TAG = "IBL/CommandInfoManager";

	private boolean success;
	private long authenticatedAt;
	private long authenticatingAt;
	private long sentAt;

	private void reset()
	{
		LogManager.i(LOG_TAG, "Reset command info");
		this.success = false;
		this.sentAt = 0;
		this.authenticatingAt = 0;
		this.authenticatedAt = 0;
	}

	public void onAuthenticated()
	{
		authenticatedAt = System.currentTimeMillis();
		LogManager.i(LOG_TAG,"authenticated at  " + authenticatedAt +" s");
	}

	public void onAuthenticating()
	{
		authenticatingAt = System.currentTimeMillis();
		LogManager.i(LOG_TAG,"authenticating at  " + authenticatingAt +" s");
	}

	public void onCommandSent()
	{
		reset();
		sentAt = System.currentTimeMillis();
		LogManager.i(LOG_TAG, "cmdSent at " + sentAt +"s");
	}

	public void onCommandSuccess()
	{
		LogManager.i(LOG_TAG, "cmdSuccess()");
		success = true;
	}

	public Vehicle.CommandInfo getLastInfo()
	{
		float authTime;
		// authTime is the authentication span in milliseconds, and -1 when onCommandSuccess was
		// not called. For example, authenticating at 1000 and authenticated at 1350 gives 350.
		if (success)
			authTime = authenticatedAt - authenticatingAt;
		else
			authTime = -1f;

		Vehicle.CommandInfo info = new Vehicle.CommandInfo(success, authTime, sentAt, System.currentTimeMillis());
		LogManager.i(LOG_TAG, "getLastInfo(): " + info);

		return info;
	}

}
