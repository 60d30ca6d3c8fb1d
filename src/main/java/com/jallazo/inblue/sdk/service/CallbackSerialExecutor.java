/*
 * Delivers SDK events to ServiceListener callbacks and runs submitted tasks on one single-thread
 * executor, so no two of them ever run concurrently. Submitted tasks go through pendingTasks and
 * the idle flag: runNextTask hands over one task at a time, and the task's completion hook
 * releases the flag and pulls the next one. Each event notification builds a broadcast Runnable
 * and sends it straight to the executor. That Runnable calls every listener from the last index to
 * the first, logs how long the most recent listener call took, and warns when that took more than
 * one second.
 */
package com.jallazo.inblue.sdk.service;

import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.lib.TrustedAppState;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;
import com.jallazo.inblue.sdk.vehiclemanager.vehiclepairing.PairingEvent;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class CallbackSerialExecutor {

    private static final String LOG_TAG = "IBL/Service/CallbackSerialExecutor";
    /**
     * Durations are truncated to whole milliseconds before the check, so 1,500,000,000 ns becomes
     * 1500 ms and triggers the warning, while exactly 1000 ms does not.
     */
    private static final long BLOCKING_THRESHOLD_MS = 1000L;
    /**
     * FIFO queue of submitted tasks not yet handed to the executor. Every access holds its
     * monitor, because submit() runs on the caller's thread and the completion hook runs on the
     * worker thread.
     */
    private final List<Runnable> pendingTasks = new LinkedList<>();
    /**
     * runNextTask flips it to false before handing a task to the executor, and the task's
     * completion flips it back, so at most one submitted task is ever queued on the executor at
     * once.
     */
    private final AtomicBoolean idle = new AtomicBoolean(true);
    /**
     * The one worker thread runs tasks and broadcasts strictly in the order they reach it.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The constructor stores the caller's list as given, so additions or removals made by its
     * owner show up in later broadcasts. The list is read on the worker thread.
     */
    final ArrayList<ServiceListener> listeners;

    CallbackSerialExecutor(ArrayList<ServiceListener> listeners) {
        this.listeners = listeners;
    }

    /**
     * Does nothing when the queue is empty or a task is still in flight. The compareAndSet and the
     * removal happen under the same lock, so two callers cannot both dispatch a task.
     */
    private void runNextTask() {
        synchronized (pendingTasks) {
            if (!pendingTasks.isEmpty()
                    && idle.compareAndSet(true, false)) {
                Runnable runnable = pendingTasks.remove(0);
                CompletionRunnable task = wrapTask(runnable);
                executor.execute(task);
            }
        }
    }

    /**
     * The completion hook runs on the worker thread at the end of each task, so the next queued
     * task is dispatched from there, not by the thread that submitted it.
     */
    private CompletionRunnable wrapTask(Runnable runnable) {
        return new CompletionRunnable(
                runnable,
                new Runnable() {
                    @Override
                    public void run() {
                        // Reaching this with idle already true means the flag was reset
                        // outside this cycle; it is logged and the queue still advances so later
                        // tasks are not stranded.
                        if (!idle.compareAndSet(false, true)) {
                            LogManager.e(
                                    LOG_TAG,
                                    "programming error, the callback should always run in execute state.");
                        }
                        runNextTask();
                    }
                });
    }

    /**
     * Guarantees onFinished runs even when the task throws, which keeps the idle flag from
     * staying false and blocking the queue forever.
     */
    static class CompletionRunnable implements Runnable {

        private final Runnable task;
        private final Runnable onFinished;

        public CompletionRunnable(Runnable task, Runnable onFinished) {
            this.task = task;
            this.onFinished = onFinished;
        }

        @Override
        public void run() {
            try {
                task.run();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    onFinished.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Listeners are called from the highest index down to 0. The decrement sits inside the try
     * before the call, so when a listener throws, the exception is logged and the loop still moves
     * on.
     */
    private Runnable keyLoadingBroadcast(final InBlueLib.KeyStatus keyStatus) {
        return new Runnable() {
            @Override
            public void run() {
                int numberListeners = listeners.size();
                // Start and end are overwritten for each listener, so the logged duration covers
                // only the latest pair, normally the call to listener 0. With no listeners both
                // stay 0 and the duration is 0.
                long broadcastStart = 0;
                long broadcastEnd = 0;
                for (int curListener = numberListeners; curListener > 0; ) {
                    try {
                        --curListener;
                        broadcastStart = System.nanoTime();
                        listeners.get(curListener).onKeyLoading(keyStatus);
                        broadcastEnd = System.nanoTime();
                    } catch (Exception e) {
                        LogManager.w(LOG_TAG, "Client is gone");
                    }
                }
                long duration = TimeUnit.MILLISECONDS.convert(broadcastEnd - broadcastStart, TimeUnit.NANOSECONDS);
                LogManager.d(LOG_TAG, "onKeyLoading(): finishBroadcast() => " +
                        keyStatus + " (" + duration + " ms)");

                if (duration > BLOCKING_THRESHOLD_MS) {
                    LogManager.w(LOG_TAG, "Blocking calls shall not be done in InBlue Callbacks!");
                }

            }
        };
    }

    /**
     * Uses the same reverse-order delivery and timing as keyLoadingBroadcast, calling onError on
     * each listener.
     */
    private Runnable errorBroadcast(final InBlueLibError error) {
        return new Runnable() {
            @Override
            public void run() {
                LogManager.d(LOG_TAG, "Error event " + error.name() + ": begin broadcast");

                // do the broadcast!
                int numberListeners = listeners.size();
                long broadcastStart = 0;
                long broadcastEnd = 0;
                for (int curListener = numberListeners; curListener > 0; ) {
                    try {
                        --curListener;
                        broadcastStart = System.nanoTime();
                        listeners.get(curListener).onError(error);
                        broadcastEnd = System.nanoTime();
                    } catch (Exception e) {
                        LogManager.w(LOG_TAG, "Client is gone");
                    }
                }
                long duration = TimeUnit.MILLISECONDS.convert(broadcastEnd - broadcastStart, TimeUnit.NANOSECONDS);
                LogManager.d(LOG_TAG, "Error event: finish broadcast in " + duration + "ms");
                if (duration > BLOCKING_THRESHOLD_MS) {
                    LogManager.w(LOG_TAG, "Blocking calls shall not be done in InBlue Callbacks!");
                }
            }
        };
    }

    /**
     * Unlike the other broadcasts, a listener that throws here is logged at error level together
     * with its exception.
     */
    private Runnable stateBroadcast(final TrustedAppState state) {
        return new Runnable() {
            @Override
            public void run() {
                LogManager.i(LOG_TAG, "Broadcasting new state: " + state.toString());
                int numberListeners = listeners.size();
                long broadcastStart = 0;
                long broadcastEnd = 0;
                for (int curListener = numberListeners; curListener > 0; ) {
                    try {
                        --curListener;
                        broadcastStart = System.nanoTime();
                        listeners.get(curListener).onState(state);
                        broadcastEnd = System.nanoTime();
                    } catch (Exception e) {
                        LogManager.e(LOG_TAG, "Client is gone", e);
                    }
                }
                long duration = TimeUnit.MILLISECONDS.convert(broadcastEnd - broadcastStart, TimeUnit.NANOSECONDS);
                LogManager.d(LOG_TAG, "State " + state.toString() + " broadcasted after: " + duration + "ms");
                if (duration > BLOCKING_THRESHOLD_MS) {
                    LogManager.w(LOG_TAG, "Blocking calls shall not be done in InBlue Callbacks!");
                }

            }
        };
    }

    /**
     * Every listener receives the same VehicleView reference, with the same reverse-order delivery
     * and timing.
     */
    private Runnable pinCodeRequestBroadcast(final VehicleView vehicleView) {
        return new Runnable() {
            @Override
            public void run() {
                LogManager.i(LOG_TAG, "onPinCodeRequested(): beginBroadcast()");
                int numberListeners = listeners.size();
                long broadcastStart = 0;
                long broadcastEnd = 0;
                for (int curListener = numberListeners; curListener > 0; ) {
                    try {
                        --curListener;
                        broadcastStart = System.nanoTime();
                        listeners.get(curListener).onPinCodeRequested(vehicleView);
                        broadcastEnd = System.nanoTime();
                    } catch (Exception e) {
                        LogManager.w(LOG_TAG, "Client is gone");
                    }
                }
                long duration = TimeUnit.MILLISECONDS.convert(broadcastEnd - broadcastStart, TimeUnit.NANOSECONDS);
                LogManager.d(LOG_TAG, "onPinCodeRequested(): finishBroadcast(): " + duration + "ms");
                if (duration > BLOCKING_THRESHOLD_MS) {
                    LogManager.w(LOG_TAG, "Blocking calls shall not be done in InBlue Callbacks!");
                }

            }
        };
    }

    /**
     * Every listener receives the same PairingEvent, from the last index to the first.
     */
    private Runnable pairingBroadcast(final PairingEvent pairingEvent) {
        return new Runnable() {
            @Override
            public void run() {
                LogManager.d(LOG_TAG, "onPairingEvent(): beginBroadcast()");
                int numberListeners = listeners.size();
                long broadcastStart = 0;
                long broadcastEnd = 0;
                for (int curListener = numberListeners; curListener > 0; ) {
                    try {
                        --curListener;
                        broadcastStart = System.nanoTime();
                        listeners.get(curListener).onPairing(pairingEvent);
                        broadcastEnd = System.nanoTime();
                    } catch (Exception e) {
                        LogManager.w(LOG_TAG, "Client is gone");
                    }
                }
                long duration = TimeUnit.MILLISECONDS.convert(broadcastEnd - broadcastStart, TimeUnit.NANOSECONDS);
                LogManager.d(LOG_TAG, "onPairingEvent(): finishBroadcast(): " + duration + "ms");
                if (duration > BLOCKING_THRESHOLD_MS) {
                    LogManager.w(LOG_TAG, "Blocking calls shall not be done in InBlue Callbacks!");
                }

            }
        };
    }

    /**
     * The Throwable is passed to onInit unchanged, including when it is null.
     */
    private Runnable initBroadcast(final Throwable error) {
        return new Runnable() {
            @Override
            public void run() {
                LogManager.v(LOG_TAG, "Start broad casting  onInitComplete event");
                int numberListeners = listeners.size();
                long broadcastStart = 0;
                long broadcastEnd = 0;
                for (int curListener = numberListeners; curListener > 0; ) {
                    try {
                        --curListener;
                        broadcastStart = System.nanoTime();
                        listeners.get(curListener).onInit(error);
                        broadcastEnd = System.nanoTime();
                    } catch (Exception e) {
                        LogManager.w(LOG_TAG, "Client is gone");
                    }
                }
                long duration = TimeUnit.MILLISECONDS.convert(broadcastEnd - broadcastStart, TimeUnit.NANOSECONDS);
                LogManager.d(LOG_TAG, "onInit: finishBroadcast: " + duration + "ms");
                if (duration > BLOCKING_THRESHOLD_MS) {
                    LogManager.w(LOG_TAG, "Blocking calls shall not be done in InBlue Callbacks!");
                }

            }
        };
    }

    /**
     * Every listener receives the same list reference, so any change one listener makes to it is
     * seen by the listeners called after it.
     */
    private Runnable updateBroadcast(final List<VehicleView> vehicleViews) {
        return new Runnable() {
            @Override
            public void run() {
                LogManager.v(LOG_TAG, "onUpdate: beginBroadcast");
                int numberListeners = listeners.size();
                long broadcastStart = 0;
                long broadcastEnd = 0;
                for (int curListener = numberListeners; curListener > 0; ) {
                    try {
                        --curListener;
                        broadcastStart = System.nanoTime();
                        listeners.get(curListener).onUpdate(vehicleViews);
                        broadcastEnd = System.nanoTime();
                    } catch (Exception e) {
                        LogManager.w(LOG_TAG, "Client is gone");
                    }
                }
                long duration = TimeUnit.MILLISECONDS.convert(broadcastEnd - broadcastStart, TimeUnit.NANOSECONDS);
                LogManager.v(LOG_TAG, "onUpdate: finishBroadcast in " + duration + "ms");
                if (duration > BLOCKING_THRESHOLD_MS) {
                    LogManager.w(LOG_TAG, "Blocking calls shall not be done in InBlue Callbacks!");
                }
            }
        };
    }

    /**
     * Goes straight to the executor rather than through pendingTasks, so broadcasts share the
     * single worker thread with submitted tasks but skip the idle-flag handshake.
     */
    void notifyKeyLoading(final InBlueLib.KeyStatus keyStatus) {
        executor.submit(keyLoadingBroadcast(keyStatus));
    }

    /**
     * Each notify method only enqueues its broadcast; listeners run later on the worker thread,
     * and the caller never waits for them.
     */
    void notifyError(InBlueLibError error) {
       executor.submit(errorBroadcast(error));
    }

    void notifyState(TrustedAppState state) {
        executor.submit(stateBroadcast(state));
    }

    void notifyPinCodeRequested(VehicleView vehicleView) {
        executor.submit(pinCodeRequestBroadcast(vehicleView));
    }

    void notifyPairing(PairingEvent pairingEvent) {
        executor.submit(pairingBroadcast(pairingEvent));
    }

    /**
     * Queues the task and then tries to dispatch it; if another task is in flight, it waits in
     * pendingTasks until that task's completion hook pulls it. Example: with task A running and
     * task B queued, a notifyState call made in the meantime runs before B, because B reaches the
     * executor only when A finishes.
     */
    public void submit(Runnable runnable) {
        synchronized (pendingTasks) {
            pendingTasks.add(runnable);
        }
        runNextTask();
    }

    void notifyInit(final Throwable error) {
        executor.submit(initBroadcast(error));
    }

    void notifyUpdate(final List<VehicleView> vehicleViews) {
        executor.submit(updateBroadcast(vehicleViews));
    }

}
