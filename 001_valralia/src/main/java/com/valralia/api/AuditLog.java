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
  static String file = System.getProperty("motive.installpath") + File.separator + "log"
    + File.separator + "audit.log";

  public static synchronized void write(String msg)
  {
    ApiLog.log.println("Audit : " + msg);
    TextFile f = new TextFile();
    if (f.OpenWrite(file, true, "UTF8"))
    {
      f.Writeln(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + msg);
      f.Close();
    }
  }
}
