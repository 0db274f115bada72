/*
 * Builds a MotSecPolicy from preferences. read looks up thirteen "Security.*" keys through
 * MotivePrefs and turns each into a flag with cvt. It then cleans the "ExcludePaths" and
 * "RegExcludePaths" lists into the policy's two exclusion arrays. The same policy object is filled
 * and returned by every call to read. main runs read once and prints the dump.
 */
package com.valralia.JSInterp;

import com.valralia.util.MotivePrefs;

import java.io.IOException;

/**
 * This class loads the security values from the Motive preferences.
 *
 */

public class MotSecPrefs
{

    /**
     * Created once per MotSecPrefs, so each read changes and returns this same object instead of
     * making a new one.
     */
    MotSecPolicy secpol = new MotSecPolicy();

    public MotSecPrefs() {

    }

    public MotSecPolicy read() throws IOException {

        // A missing key gives false, not the policy's starting true; for example, with no
        // "Security.global_write" entry, GlobalWrite ends up false.
        secpol.GlobalWrite = cvt(MotivePrefs.getProperty("Security.global_write"), false);
        secpol.GlobalRead = cvt(MotivePrefs.getProperty("Security.global_read"), false);
        secpol.GlobalDelete = cvt(MotivePrefs.getProperty("Security.global_delete"), false);
        secpol.GlobalExec = cvt(MotivePrefs.getProperty("Security.global_exec"), false);

        secpol.RegGlobalWrite = cvt(MotivePrefs.getProperty("Security.reg_global_write"), false);
        secpol.RegGlobalRead = cvt(MotivePrefs.getProperty("Security.reg_global_read"), false);
        secpol.RegGlobalDelete = cvt(MotivePrefs.getProperty("Security.reg_global_delete"), false);

        secpol.GlobalNet = cvt(MotivePrefs.getProperty("Security.global_net"), false);
        secpol.GlobalUI = cvt(MotivePrefs.getProperty("Security.global_UI"), false);
        secpol.GlobalDialog = cvt(MotivePrefs.getProperty("Security.global_Dialog"), false);

        secpol.JDirect = cvt(MotivePrefs.getProperty("Security.global_jdirect"), false);
        secpol.ActiveXScripting = cvt(MotivePrefs.getProperty("Security.global_activex"), false);

        secpol.ExternalClasses = cvt(MotivePrefs.getProperty("Security.external_classes"), false);

        // Either list may come back null; both helpers turn null into an empty array, so the
        // policy fields never become null here.
        String[] exPaths = MotivePrefs.list("ExcludePaths");
        String[] regexPaths = MotivePrefs.list("RegExcludePaths");

        secpol.FileExcludePath = getExPaths(exPaths);
        secpol.RegExcludePath = getRegExPaths(regexPaths);

        return secpol;
    }

    /**
     * Only null gets the default. A non-null value is true only if it is exactly "Y", "y", "t",
     * "T" or "1", or "yes" or "true" in any case. So "TRUE" gives true, while "on" and " yes" give
     * false, because the value is not trimmed.
     */
    private boolean cvt(String value, boolean defaultvalue)
    {
        if (value == null) {
            return defaultvalue;
        }
        else
        {
            if (value.equals("Y") || value.equals("y") || value.equalsIgnoreCase("yes") ||
                    value.equals("t") || value.equals("T") || value.equalsIgnoreCase("true") || value.equals("1"))

                return true;
        }

        return false;

    }

    public static void main(String[] args)
    {
        try {
            MotSecPrefs msp = new MotSecPrefs();
            MotSecPolicy msc = msp.read();

            String res = msc.dumpPolicy();
            System.out.println(res);
        }
        catch(Exception e) {
            e.printStackTrace(System.out);
        }
    }

    /**
     * Each entry is trimmed, then one trailing '=' is removed, then one trailing slash of either
     * kind; for example " C:\temp\= " becomes "C:\temp". Only one of each is removed, so "a//"
     * becomes "a/". Kept entries are packed at the front of rval, with n counting them.
     */
    private String[] getExPaths(String[] rawPaths) {

       // A blank entry is skipped, so the result holds no null slot.
       if (rawPaths == null) return new String[0];
      
       String[] rval = new String[rawPaths.length];
       int n = 0;

       for (int i = 0; i < rawPaths.length; i ++) {
          String val = rawPaths[i].trim();
          if (val.length() == 0) continue;
       // Strip a trailing '=' and a trailing slash
          if (val.endsWith("=")) {
             val = val.substring(0, val.length()-1);
          }  
          if (val.endsWith("\\") || val.endsWith("/")) {
             val = val.substring(0, val.length()-1);
          }
          rval[n++] = val;
          
       } 

       // Copies only the n kept entries, so the result is exactly as long as the number of
       // non-blank inputs.
       String[] exPaths = new String[n];
       System.arraycopy(rval, 0, exPaths, 0, n);
       return exPaths;
    }

    private String[] getRegExPaths(String[] rawPaths) {

       if (rawPaths == null) return new String[0];
      
       // Same as getExPaths but only a trailing backslash is removed, and a trailing '=' is kept.
       // Blank entries leave null slots here.
       String[] rval = new String[rawPaths.length];

       for (int i = 0; i < rawPaths.length; i ++) {
          String val = rawPaths[i].trim();
          if (val.length() == 0) continue;
       // Strip a trailing backslash
          if (val.endsWith("\\")) {
             val = val.substring(0, val.length()-1);
          }  
          // Indexing by i rather than by a packed counter keeps each entry in its original slot;
          // for example "HKLM\Soft\" is stored as "HKLM\Soft".
          rval[i] = val;
          
       } 

       return rval;
    }
}
