/*
 * Like Callback, but allowed to throw MIBException; MIBEnv.init runs it once the environment has
 * been applied.
 */
package com.obvobex.sdk;

/**
 * Run once the SDK environment is ready (the success of MIBEnv.init); it may fail with a
 * MIBException.
 */
interface InitCallback {

    void run() throws MIBException;
}
