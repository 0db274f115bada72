package com.valralia.JSInterp;

/**
 * Told before every Java method a script invokes; it vetoes the call by throwing.
 */
public interface IMethodCheckListener
{
  /**
   * Only called while a listener is registered through JS.setMethodCheckListener.
   */
  void dispatchCheck(Class c, String name, Class[] pclasses, String mapname, int line)
    throws MethodCheckException;
}
