package com.jallazo.inblue.sdk.vehiclemanager.access;

import com.jallazo.inblue.sdk.vehiclemanager.InternalVehicle;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleAccessController;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

/**
 * This class is responsible for initiating and repeating the vehicle access process.
 * It's fed by the scan updates of the vehicle. While the vehicle is at start position and has been
 * seen recently, the access process is triggered again after a certain delay.
 */
public class AccessEventMonitor
{
	//===============================================================================================
	private static final String LOG_TAG = "IBL/AccessEvent";

	/**
	 * Delay between repeated access attempts; it is shorter than WINDOW_MS, so one scan can allow
	 * a retry.
	 */
	private static final int START_DELAY_MS = 6500;

	/**
	 * A repeat happens only if the last scan update is younger than this; with a 6500 ms delay,
	 * scans must keep arriving about every 8 s.
	 */
	private static final int WINDOW_MS = 8000;

	//===============================================================================================
	private long lastScanNanos = 0;

	private boolean taskStarted = false;

	private final VehicleAccessController accessController;

	private final InternalVehicle vehicle;

	private Disposable timeoutDisposable;

	//===============================================================================================
	public AccessEventMonitor(VehicleAccessController controller, InternalVehicle vehicle)
	{
		this.accessController = controller;
		this.vehicle = vehicle;
		subscribeToScanUpdates();
	}

	//===============================================================================================
	/**
	 * @return an observer that, upon receiving the timer event, checks the access triggering conditions
	 */
	private Observer<Long> createTimeoutObserver()
	{
		return new Observer<Long>()
		{
			@Override
			public void onSubscribe(Disposable d)
			{
				timeoutDisposable = d;
			}

			@Override
			public void onNext(Long value)
			{
				LogManager.d(LOG_TAG, "AccessEvent timeoutObserver onNext");
				// Disposes this one-shot timer before checkAccess subscribes a new one, which
				// overwrites timeoutDisposable.
				timeoutDisposable.dispose();
				checkAccess();
			}

			@Override
			public void onError(Throwable e)
			{
				LogManager.d(LOG_TAG, "AccessEvent timeoutObserver onError: " + e.getMessage());
			}

			@Override
			public void onComplete()
			{

			}
		};
	}

	/**
	 * @return an observable sending a single event after a certain delay.
	 */
	private Observable<Long> createTimer()
	{
		Observable<Long> mTimerUpdate = Observable.timer(START_DELAY_MS, TimeUnit.MILLISECONDS);

		return mTimerUpdate;
	}

	/**
	 * Checks whether the vehicle reports the start position.
	 */
	private boolean isAtStartPosition()
	{
		return vehicle.isOnStartPosition();
	}

	/**
	 * Asks if the conditions are still met to trigger the access.
	 * If that is the case, then the access triggering is initiated.
	 * If not, the monitoring is put on hold until a new scan is detected.
	 */
	private void checkAccess()
	{
		long nowNanos = System.nanoTime(); // nanoseconds
		// nanoTime is monotonic, so wall clock changes do not affect the window.
		long elapsedNanos = nowNanos - lastScanNanos;
		long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(elapsedNanos);

		if (isAtStartPosition() && (elapsedMillis < WINDOW_MS))// condition is still met
		{
			// check again after the delay
			createTimer().subscribe(createTimeoutObserver());
			accessController.startAccess(vehicle);
		}
		else
		{
			// conditions not met: wait for the next scan update
			taskStarted = false;
		}
	}

	/**
	 * Constantly monitors the scan updates of the vehicle.
	 * On an update, if the task is not running and the vehicle is at start position, the access triggering is started.
	 */
	private void subscribeToScanUpdates()
	{
		vehicle.getScanUpdateObservable().subscribe(new Observer<Boolean>()
		{

			@Override
			public void onSubscribe(Disposable d)
			{

			}

			@Override
			public void onNext(Boolean value)
			{
				// Every update refreshes the timestamp, even while a task is running, which keeps
				// the window open.
				lastScanNanos = System.nanoTime();
				// The flag keeps only one timer chain active at a time.
				if (! taskStarted && isAtStartPosition())
				{
					LogManager.d(LOG_TAG, "vehicle onScanUpdate: starting the task");
					taskStarted = true;
					checkAccess();
				}
			}


			@Override
			public void onError(Throwable e)
			{
				LogManager.e(LOG_TAG, "onScanUpdate " + "Error" + e.getMessage());
			}

			@Override
			public void onComplete()
			{

			}
		});
	}
}
