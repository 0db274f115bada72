/*
 * Answers system-information queries by index. It fixes the system name, derives the
 * instruction-set entry from prtdiag output and hands every other index to UnixSystemApi.
 */
package com.valralia.api.unix;

import com.valralia.api.ApiContext;
import com.valralia.api.ApiLog;

import java.util.StringTokenizer;

/**
 *  Solaris specific System content
 */
public class SolarisSystemApi extends UnixSystemApi {
  // Construction
  //------------------------------------------------------------------------------
  public SolarisSystemApi (ApiContext context) {
    super (context);
  }

  // System information
  //------------------------------------------------------------------------------
  public String GetSystemInfo(int index) {
    switch(index) {
      case F_SYSNAME:
        return "Solaris";
      case F_ISALIST:
        return sniffCpu();
    }

    return super.GetSystemInfo(index);
  }

  // Sniff out CPU - parse prtdiag output
  //------------------------------------------------------------------------------
  private String sniffCpu () {
    String ret = "";
    String line;

    try {
      ApiLog.log.println("Sniffing for CPU");

      UnixProcess p0 = UnixProcess.execute("unameM");
      UnixProcess p = UnixProcess.execute("prtdiag", p0.getOutputString());
      // Only the first line of prtdiag output is read. If there is no line, or if any step throws,
      // the result is an empty string.
      line = p.readStdout();

      ApiLog.log.println("Sniffing for CPU (prtdiag) " + line);

      if (line == null)
        return ret;
    } catch (Exception e) {
      ApiLog.log.println("Sniffing for CPU : " + e);
      return ret;
    }

    String cpu = null;
    StringTokenizer tok = new StringTokenizer (line, " ");
    int nTokens = tok.countTokens();
    // The loop stops one token early, so cpu ends up holding the second-to-last token, and
    // substring(1) drops its first character. For "A B Cxyz D" the result is "xyz"; with a single
    // token cpu stays null and "" is returned.
    for (int i = 0; i < nTokens - 1; i++)
      cpu = tok.nextToken();
    return (cpu == null) ? ret : cpu.substring(1);
  }
}
