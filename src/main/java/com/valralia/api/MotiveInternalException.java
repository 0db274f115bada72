/*
 * Checked exception that carries only a message string to its caller.
 */
package com.valralia.api;

public class MotiveInternalException extends Exception {

  public MotiveInternalException(String msg) {
    super(msg);
  }
}
