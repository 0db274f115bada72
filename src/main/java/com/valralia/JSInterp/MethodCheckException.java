package com.valralia.JSInterp;

/**
 * Thrown by an IMethodCheckListener to veto a Java method call from a script.
 */
public class MethodCheckException extends Exception
{
  /**
   * Checked, so dispatchCheck must declare it, and callers must handle the veto.
   */
  public MethodCheckException(String s)
  {
    super(s);
  }
}
