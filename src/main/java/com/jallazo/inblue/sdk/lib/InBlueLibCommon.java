package com.jallazo.inblue.sdk.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.jallazo.inblue.sdk.About;
import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.service.InBlueService;
import com.jallazo.inblue.sdk.service.ServiceListener;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import java.util.ArrayList;
import java.util.List;

/**
 *  Library for managing InBlue key.
 *  <br/>
 *  InBlue 키를 관리 하는 라이브러리 
 * To use the library:
 * <br/>
 * <ol>
 *   <li>Create a concrete {@link InBlueLibListenerCommon} that will get callbacks
 *   <li>Initialize the library with {@link #init(android.content.Context, String)}
 * </ol>
 */
public abstract class InBlueLibCommon {

	/** Current version of the library */
	private static final String VERSION = "8.0.15-sid20210101-n0";
	/**
	 * Instance field rather than static, so subclasses share the same log tag through inheritance.
	 */
	protected final String TAG = "IBL/InBlueLibCommon";

	/**
	 * Set only in onServiceConnected and cleared on disconnect or finish; every public call that
	 * needs the service checks it and throws when null.
	 */
	protected InBlueService.ServiceBinder mService;

	/**
	 * Starts as NOT_INITIALIZED and changes only through updateInBlueState.
	 */
	private TrustedAppState state;

	public InBlueLibCommon() {
		this.state = TrustedAppState.NOT_INITIALIZED;
	}

	protected void bindService(Context context, String appId, InBlueLibEnvironment platformId) {
		Intent intent = new Intent(context, InBlueService.class);
		intent.putExtra("ServiceProviderCode", appId);
		// The environment travels to the service by its enum name, so renaming a constant changes
		// what the service receives.
		intent.putExtra("JallazoPlatformId", platformId.toString());
		// Binding is asynchronous; mService stays null until onServiceConnected runs, so calls
		// made right after init may still throw the not-initialized exception.
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/** 리스너 사용 */
	private final ServiceListener serviceListener = createInBlueServiceListener();

	/**
	 * Called from a field initializer during base-class construction, before subclass fields are
	 * set; implementations must not rely on their own instance state.
	 */
	protected abstract ServiceListener createInBlueServiceListener();

	/** 액티비티에서 바인딩 하는 서비스 바인더 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			LogManager.d(TAG, "Service connected");

			// Cast assumes the binder comes from the in-process InBlueService; a binder of another
			// type raises ClassCastException here.
			mService = (InBlueService.ServiceBinder) service;
			try {
				// A failure to register is only logged, leaving mService set but with no listener
				// attached.
				mService.addListener(serviceListener);

			} catch (Exception e) {
				LogManager.e(TAG, e.getMessage(), e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			LogManager.i(TAG, "onServiceDisconnected()");
			// Only drops the reference; the listener is not removed because the connection is
			// already gone.
			mService = null;
		}
	};

	/** Current version of the library */
	public static String getVersion() {
		return VERSION;
	}

	/**
	 * Unregisters the listener and unbinds the service
	 *
	 * @param context the context used to bind the service
	 */
	public void finish(Context context) {
		LogManager.i(TAG, "finish() with Context: " + context.toString());
		try {
			if (mService != null) {
				// Listener is removed before unbinding so no callback arrives after the client
				// lets go; mService is cleared last so a second finish() takes the null branch.
				mService.removeListener(serviceListener);
				context.unbindService(serviceConnection);
				mService = null;
			} else {
				LogManager.d(TAG, "finish(): service is null");
			}
		} catch (RuntimeException e) {
			// Catches unbindService's IllegalArgumentException when the connection is no longer
			// registered.
			LogManager.e(TAG, "Error during finish() - Has finish() been called twice by InBlueLib Client?" + e.getMessage());
		} catch (Exception e) {
			LogManager.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Get about
	 *
	 * @return the about linked to the application
	 */
	public About getAbout() {
		// Methods of this form throw when unbound but swallow service errors, returning the
		// default initialised below.
		if (mService == null) {
			throw getNotInitializeException();
		}
		// Null is returned if the service call fails.
		About about = null;
		try {
			about = mService.getAbout();
		} catch (Exception e) {
			LogManager.e(TAG, e.getMessage(), e);
		}
		return about;
	}


	protected TrustedAppState getCurrentInBlueState() {
		return state;
	}

	public InBlueLib.State getCurrentState() {
		return getState(getCurrentInBlueState());
	}

	/**
	 * Get smartphone DeviceId
	 *
	 * @return the device id, or an empty string on error
	 */
	public String getDeviceId() {
		LogManager.i(TAG, "getDeviceId()");
		if (mService == null) {
			throw getNotInitializeException();
		}
		String deviceId = "";
		try {
			deviceId = mService.getDeviceId();
		} catch (Exception e) {
			LogManager.e(TAG, e.getMessage(), e);
		}
		return deviceId;
	}

	/**
	 * Maps an {@link InBlueLibError} to the public error type
	 */
	protected abstract InBlueLib.Error getError(InBlueLibError errNb);

	/**
	 * Get the maximum number of keys
	 *
	 * @return the maximum number of keys
	 */
	public Integer getMaxNumberOfKeys() {
		if (mService == null) {
			throw getNotInitializeException();
		}
		// Returns 0 when the service call fails.
		Integer vehicles = 0;
		try {
			vehicles = mService.getMaxNumberOfKeys();
			LogManager.i(TAG, "Maximum number of keys: " + vehicles);
		} catch (Exception e) {
			LogManager.e(TAG, e.getMessage(), e);
		}
		return vehicles;
	}

	protected RuntimeException getNotInitializeException() {
		return new RuntimeException("InBlueLib not initialized!");
	}

	/**
	 * Maps the internal TA state to the public InBlue state
	 * 
	 * @return the state
	 */
	protected abstract InBlueLib.State getState(TrustedAppState trustedAppState);

	/**
	 * Get the TA version
	 *
	 * @return the TA version
	 */
	public String getTaVersion() {
		if (mService == null) {
			throw getNotInitializeException();
		}
		String taVersion = "";
		try {
			taVersion = mService.getTaVersion();
		} catch (Exception e) {
			LogManager.e(TAG, e.getMessage(), e);
		}
		return taVersion;
	}


	public List<VehicleView> getVehicleViewList() {
		LogManager.i(TAG, "getVehicles()");
		if (mService == null) {
			throw getNotInitializeException();
		}
		List<VehicleView> vehicles = new ArrayList<VehicleView>();
		try {
			vehicles = mService.getVehicles();
		} catch (Exception e) {
			LogManager.e(TAG, e.getMessage(), e);
		}
		return vehicles;
	}

	public void init(Context context, String serviceProviderCode) throws Exception {
		LogManager.i(TAG, "Call init");

		// The two-argument init always binds to the PROD environment.
		bindService(context, serviceProviderCode, InBlueLibEnvironment.PROD);
	}

	/**
	 * Initializes the logging and then the InBlue library
	 *
	 * @param context
	 *            the Android context
	 * @param serviceProviderCode
	 *            the service provider code
	 * @param isDebug
	 *            enable the debug log or not
	 */
	public void init(Context context, String serviceProviderCode, boolean isDebug) throws Exception {
		// Logging is set up before init so the init log line honours the debug setting.
		LogManager.init(context, isDebug, LogManager.Level.DEBUG);
		init(context, serviceProviderCode);
	}

	/**
	 * Get the status of the deployment
	 *
	 * @return true when the deployment is completed, false otherwise or on error
	 */
	public boolean isDeploymentCompleted() {
		LogManager.i(TAG, "isDeploymentCompleted()");
		if (mService == null) {
			throw getNotInitializeException();
		}
		boolean isDeployed = false;
		try {
			isDeployed = mService.isTeeDeployed();
		} catch (Exception e) {
			LogManager.e(TAG, e.getMessage(), e);
		}
		return isDeployed;
	}

	/**
	 * Tells whether the service is bound
	 *
	 * @return true when the library is initialized
	 */
	public boolean isInitialized() {
		LogManager.i(TAG, "isInitialized()");
		return (mService != null);
	}

	/**
	 * -1 means no state seen yet, so the first call always logs; later calls log only on a change,
	 * keeping frequent polling quiet.
	 */
	private int lastScanningState = -1;

	public boolean isScanning() {
		if (mService == null) {
			throw getNotInitializeException();
		}
		boolean isScanning = false;
		try {
			isScanning = mService.isVehicleScanning();

			// Encodes the boolean as 1 or 0 to compare against lastScanningState.
			int currentScanState = (isScanning) ? 1 : 0;
			if (lastScanningState != currentScanState) {
				lastScanningState = currentScanState;
				LogManager.i(TAG, "isScanning: " + (isScanning));
			}
		} catch (Exception e) {
			LogManager.e(TAG, e.getMessage(), e);
		}
		return isScanning;
	}

	/**
	 * lock <br/>
	 * 
	 */
	public void lock(Vehicle vehicle) {
		LogManager.i(TAG, "lock()");
		if (mService == null) {
			throw getNotInitializeException();
		}
		try {
			mService.lock((VehicleView) vehicle);
		} catch (Exception e) {
			LogManager.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * lock And power window up <br/>
	 * 
	 * @param vehicle
	 */
	public void lockAndPowerWindowUp(Vehicle vehicle) {
		LogManager.i(TAG, "lockAndPowerWindowUp()");
		if (mService == null) {
			throw getNotInitializeException();
		}
		try {
			mService.lockAndPowerWindowUp((VehicleView) vehicle);
		} catch (Exception e) {
			LogManager.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Lock Unlock trunk <br/>
	 * 
	 * @param vehicle
	 */
	public void lockUnlockTrunk(Vehicle vehicle) {
		LogManager.i(TAG, "lockUnlockTrunk()");
		if (mService == null) {
			throw getNotInitializeException();
		}
		try {
			mService.lockUnlockTrunk((VehicleView) vehicle);
		} catch (Exception e) {
			LogManager.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * open/close trunk <br/>
	 * 
	 * @param vehicle
	 */
	public void openCloseTrunk(Vehicle vehicle) {
		LogManager.i(TAG, "openCloseTrunk()");
		if (mService == null) {
			throw getNotInitializeException();
		}
		try {
			mService.openCloseTrunk((VehicleView) vehicle);
		} catch (Exception e) {
			LogManager.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * pause
	 */
	public void pause() {
		LogManager.i(TAG, "pause()");
		try {
			if (mService != null) {
				mService.onBackgrounded();
			} else {
				LogManager.d(TAG, "pause(): service is null");
			}
		} catch (Exception e) {
			LogManager.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * power window down <br/>
	 * 
	 * @param vehicle
	 */
	public void powerWindowDown(Vehicle vehicle) {
		LogManager.i(TAG, "powerWindowDown()");
		if (mService == null) {
			throw getNotInitializeException();
		}
		try {
			mService.powerWindowDown((VehicleView) vehicle);
		} catch (Exception e) {
			LogManager.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * power window up <br/>
	 * 
	 * @param vehicle
	 */
	public void powerWindowUp(Vehicle vehicle) {
		LogManager.i(TAG, "powerWindowUp()");
		if (mService == null) {
			throw getNotInitializeException();
		}
		try {
			mService.powerWindowUp((VehicleView) vehicle);
		} catch (Exception e) {
			LogManager.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Refreshes the virtual keys
	 */
	public void refreshVirtualKeys() {
		LogManager.i(TAG, "Call refreshVirtualKeys");
		if (mService == null) {
			throw getNotInitializeException();
		}
		try {
			mService.refreshInstallation();
		} catch (Exception e) {
			LogManager.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * resume
	 */
	public void resume() {

		LogManager.i(TAG, "resume()");
		try {
			if (mService != null) {
				mService.resumeScanning();
			} else {
				LogManager.d(TAG, "resume(): service is null");
			}
		} catch (Exception e) {
			LogManager.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Sends a panic command
	 * 
	 * @param vehicle
	 */
	public void sendPanic(Vehicle vehicle) {
		LogManager.i(TAG, "sendPanic()");
		if (mService == null) {
			throw getNotInitializeException();
		}
		try {
			mService.sendPanic((VehicleView) vehicle);
		} catch (Exception e) {
			LogManager.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Send an RF Command
	 * 
	 * @param vehicle
	 */
	public void sendRfCommand(Vehicle vehicle) {
		LogManager.i(TAG, "sendRfCommand()");
		if (mService == null) {
			throw getNotInitializeException();
		}
		try {
			mService.sendRfTest((VehicleView) vehicle);
		} catch (Exception e) {
			LogManager.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Define log behavior
	 */
	public void setLogConfiguration(boolean showWarnings, boolean isHidingBTMac, boolean showDebugLogs,
			boolean showReleaseLogs, boolean showErrorsOnly) {
		LogManager.setConfiguration(showWarnings, isHidingBTMac, showDebugLogs, showReleaseLogs, showErrorsOnly);
	}

	/**
	 * Sets the model of the given vehicle
	 *
	 * @param vehicle
	 * @param model
	 */
	public void setVehicleModel(Vehicle vehicle, Vehicle.InBlueLibVehicleModel model) {
		LogManager.i(TAG, "setVehicleModel()");
		if (mService == null) {
			throw getNotInitializeException();
		}
		try {
			mService.attachVehicleModel(vehicle, model);
		} catch (Exception e) {
			LogManager.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Start scanning
	 */
	public void startScan() {
		LogManager.i(TAG, "Start scan");
		if (mService == null) {
			throw getNotInitializeException();
		}
		try {
			mService.startScan(true);
		} catch (Exception e) {
			LogManager.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Stop scanning
	 */
	public void stopScan() {
		if (mService == null) {
			throw getNotInitializeException();
		}
		try {
			// Stopping is requested through stopScan(true), not
			// startScan(false).
			mService.stopScan(true);
		} catch (Exception e) {
			LogManager.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * unlock
	 */
	public void unlock(Vehicle vehicle) {
		LogManager.i(TAG, "unlock()");
		if (mService == null) {
			throw getNotInitializeException();
		}
		try {
			mService.unlock((VehicleView) vehicle);
		} catch (Exception e) {
			LogManager.e(TAG, e.getMessage(), e);
		}
	}

	protected void updateInBlueState(TrustedAppState newState) {
		this.state = newState;
	}
}
