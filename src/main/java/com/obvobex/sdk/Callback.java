package com.obvobex.sdk;

/**
 * An action without a value, run by a DelayedAction or by a request's outcome.
 */
interface Callback extends Runnable {
}
