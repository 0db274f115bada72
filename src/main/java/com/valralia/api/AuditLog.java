package com.valralia.api;

import com.valralia.JSInterp.TextFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The audit trail of the actions the APIs take on the host ("Copied file a to b", ...): one
 * timestamped line per action, appended to <install>/log/audit.log and copied to ApiLog.
 */
public class AuditLog
{
  /** Absolute: BeginMap changes the current directory. */
  static String file = new File(System.getProperty("motive.installpath"), "log" + File.separator + "audit.log")
    .getAbsolutePath();

  /**
   * Synchronized so each caller's line is appended whole.
   */
  public static synchronized void write(String msg)
  {
    ApiLog.log.println("Audit : " + msg);
    TextFile f = new TextFile();
    // When the file cannot be opened, only the file line is lost; ApiLog has already received it.
    if (f.OpenWrite(file, true, "UTF8"))
    {
      f.Writeln(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + msg);
      f.Close();
    }
  }
}
