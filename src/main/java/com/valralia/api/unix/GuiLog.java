package com.valralia.api.unix;

import com.valralia.util.Log;

import java.io.PrintWriter;

/**
 * The dialog log; it writes where util.Log does (log.logtype in motprefs).
 */
public class GuiLog
{
  /**
   * Holds the writer Log.log had at class load; a later reassignment is not followed.
   */
  public static PrintWriter log = Log.log;

  public static void printStackTrace(Throwable t)
  {
    t.printStackTrace(log);
  }
}
