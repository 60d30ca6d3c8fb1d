/*
 * Holds one mutable int that callers read and write directly.
 */
package com.cysaria.stream;

/**
 * Wrapper class for holding a single int value.
 */
public class ValueHolder {

    public int value;

}
