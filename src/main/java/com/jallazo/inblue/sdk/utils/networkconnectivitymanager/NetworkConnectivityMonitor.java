/*
 * Watches connectivity broadcasts and turns each one into an onConnected or onDisconnected
 * callback. The constructor registers the receiver immediately, and each broadcast re-evaluates
 * the state by scanning every network through isInternetConnected rather than reading the intent,
 * so a broadcast about one network still reports the overall state. unregister must be called to
 * release the receiver registered with the given context. The Bluetooth check is independent and
 * only reports the default adapter's state.
 */
package com.jallazo.inblue.sdk.utils.networkconnectivitymanager;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

public class NetworkConnectivityMonitor
{
	//========================================================================
	private Context context;
	private ConnectivityListener listener;

	//========================================================================
	private BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// The decision ignores the intent's contents, so repeated broadcasts with an unchanged
			// state yield repeated callbacks of the same kind.
			if (isInternetConnected())
			{
				LogManager.i("IBL/NetworkConnect", "Network is connected");
				if (listener != null)
				{
					listener.onConnected();
				}
			}
			else
			{
				LogManager.i("IBL/NetworkConnect", "Network is disconnected");
				if (listener != null)
				{
					listener.onDisconnected();
				}
			}
		}
	};

	//========================================================================
	public NetworkConnectivityMonitor(Context context, ConnectivityListener listener)
	{
		this.context = context;
		this.listener = listener;

		// The receiver is registered here until unregister is called.
		context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	//========================================================================
	public void unregister()
	{
		context.unregisterReceiver(receiver);
	}

	//========================================================================
	public boolean isBluetoothEnabled() {
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// A device without a Bluetooth adapter returns a null default adapter, which is reported
		// as disabled.
		boolean enabled = (bluetoothAdapter != null && bluetoothAdapter.isEnabled());

		LogManager.i("IBL/NetworkConnect", "isBluetoothEnabled: " + Boolean.toString(enabled));
		return enabled;
	}

	//========================================================================
	public boolean isInternetConnected()
	{
		boolean enabled = false;

		// With no context the method logs and reports false without touching the system service.
		if (context != null)
		{
			ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

			Network[] networks = connectivityManager.getAllNetworks();

			// Iterate over all the networks connected to this device
			for (Network network : networks)
			{
				// Get currently connected network
				NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);

				// If network information exists
				if (networkInfo != null)
				{
					// If there is an active network connection (mobile data or wifi)
					if ((networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) && networkInfo.isConnected() ||
						(networkInfo.getType() == ConnectivityManager.TYPE_WIFI) && networkInfo.isConnected())
					{
						// Only mobile and Wi-Fi networks count; a connected network of any other
						// type, such as Ethernet, leaves the result false. The first match ends
						// the scan.
						enabled = true;
						break;
					}
				}
			}
		}
		else
		{
			LogManager.i("IBL/NetworkConnect", "isInternetConnectivityEnabled: context is null");
		}

		LogManager.i("IBL/NetworkConnect", "isInternetConnectivityEnabled: " + Boolean.toString(enabled));

		return enabled;
	}

	//========================================================================
	public interface ConnectivityListener
	{
		/**
		 * Both callbacks are invoked from the receiver's onReceive, which runs on the main thread
		 * because no handler is passed at registration.
		 */
		void onConnected();
		void onDisconnected();
	}
}
