/*
 * Schedules a Runnable on the main thread's Handler as soon as it is constructed, and lets the
 * caller remove it before it fires; cancel also records a flag that isCancelled reports.
 */
package com.jallazo.inblue.sdk.utils;

import android.os.Handler;
import android.os.Looper;

public class DelayedTask
{
	//===============================================================================================
	private boolean cancelled = false;

	private Handler handler = new Handler(Looper.getMainLooper());

	private Runnable task;

	//===============================================================================================
	public DelayedTask(Runnable task, long delay)
	{
		this.task = task;
		handler.postDelayed(task, delay);
	}

	public void cancel()
	{
		this.cancelled = true;
		if (handler != null && task != null) {
			handler.removeCallbacks(task);
		}
	}

	public boolean isCancelled()
	{
		return cancelled;
	}
}
