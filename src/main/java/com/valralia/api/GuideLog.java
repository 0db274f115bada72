package com.valralia.api;

import com.valralia.util.Log;

import java.io.PrintWriter;

/**
 * The guide log; it writes where util.Log does (log.logtype in motprefs).
 */
public class GuideLog
{
  /**
   * Taken from Log.log once, when GuideLog is loaded; if Log.log is later replaced, this still
   * holds the old writer.
   */
  public static PrintWriter log = Log.log;

  public static void printStackTrace(Throwable t)
  {
    t.printStackTrace(log);
  }
}
