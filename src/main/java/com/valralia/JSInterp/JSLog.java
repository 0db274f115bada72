package com.valralia.JSInterp;

import com.valralia.util.Log;

import java.io.PrintWriter;

/**
 * The interpreter's log; it writes where util.Log does (log.logtype in motprefs).
 */
public class JSLog
{
  /**
   * Captures the writer Log.log holds when this class initialises; if Log.log is reassigned later,
   * this field keeps the old writer.
   */
  public static PrintWriter log = Log.log;

  public static void printStackTrace(Throwable t)
  {
    t.printStackTrace(log);
  }
}
