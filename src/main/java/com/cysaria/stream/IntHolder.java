/*
 * A mutable box for one int, read and written directly.
 */
package com.cysaria.stream;

public class IntHolder {
  public int c;
}
