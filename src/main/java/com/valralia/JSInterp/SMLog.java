package com.valralia.JSInterp;

import com.valralia.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * The security manager's log. It records every check, so it is appended to
 * <install>/log/de_secmgr.log rather than the console; without that folder the lines are dropped.
 */
public class SMLog
{
  public static PrintWriter log = open();

  private static PrintWriter open()
  {
    // If motive.installpath is unset, the path starts with the text "null".
    String file = System.getProperty("motive.installpath") + File.separator + "log"
      + File.separator + "de_secmgr.log";
    try
    {
      // Append mode keeps lines from earlier runs, and autoflush writes each println at once.
      return new PrintWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF8"), true);
    }
    catch (IOException e)
    {
      // Catches a missing folder as well as an unsupported encoding, since both are IOExceptions.
      return Log.setLog(Log.DISCARD, null);
    }
  }

  public static void printStackTrace(Throwable t)
  {
    t.printStackTrace(log);
  }
}
