package com.jallazo.inblue.sdk.vehiclemanager;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueTrx;

/**
 * This wrapper contains the device from which the raw data has been received.
 */
public class ConnectionData<T>
{
	//===============================================================================================
	private final InBlueConnection connection;

	private final T data;

	//===============================================================================================
	public ConnectionData(InBlueConnection connection, T data)
	{
		this.connection = connection;
		this.data = data;
	}

	//===============================================================================================
	/**
	 * Connection from which the raw data has been received.
	 */
	public InBlueConnection getConnection()
	{
		return connection;
	}

	/**
	 * Device from which the raw data has been received.
	 */
	public InBlueTrx getDevice() {
			// Returns null when the connection is null, so callers must check the device before
			// use.
			if (getConnection() != null) {
				return getConnection().getDevice();
			}
			return null;
	}

	/**
	 * Actual data.
	 */
	public T getData()
	{
		return data;
	}

}
