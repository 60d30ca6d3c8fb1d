/*
 * Runs posted tasks one at a time on a single shared background thread, in the order they were
 * posted.
 */
package com.jallazo.inblue.communication.vehicle.sdk.scanning.bleScanning;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one thread that parses scan results, in the order they arrive; everything downstream of a
 * scan (devices in range, listeners) therefore runs on a single thread.
 */
final class ScanThreadPool {

    /**
     * Static and created with the class, it is not shut down here; tasks queue in order while the
     * thread is busy.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private ScanThreadPool() {
    }

    static void post(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
