package com.valralia.api;

import com.valralia.util.Log;

import java.io.PrintWriter;

/**
 * The API log; it writes where util.Log does (log.logtype in motprefs).
 */
public class ApiLog
{
  /**
   * Read once at class load; if Log.log is later reassigned, this field keeps the old writer.
   */
  public static PrintWriter log = Log.log;

  public static void printStackTrace(Throwable t)
  {
    t.printStackTrace(log);
  }
}
