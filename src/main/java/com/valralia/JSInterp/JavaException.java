package com.valralia.JSInterp;

/**
 * A Java exception raised under a script, made catchable by the script's try/catch, which binds
 * the Java exception object itself as the catch variable.
 */
public class JavaException extends InterpException
{
  private Exception exception;

  public JavaException(Exception e)
  {
    // The message is the wrapped exception's toString, so it names the exception class as well as
    // its message.
    super(e.toString());
    exception = e;
  }

  public Exception getException()
  {
    return exception;
  }
}
