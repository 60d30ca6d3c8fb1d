/*
 * Single-method callback taking one typed value, usable as a lambda.
 */
package com.obvobex.sdk;

/**
 * A callback that takes one value, such as a request's answer or its error.
 */
interface MIBRunnableWithParam<T> {

    void run(T param);
}
