/*
 * Holds one permission flag per kind of access plus lists of excluded file and registry paths, and
 * renders them all as line-per-entry text. MotSecPrefs.read fills an instance from preferences,
 * and dumpPolicy or toString shows the result.
 */
package com.valralia.JSInterp;

/**
 * Represents the security defaults and values
 */
class MotSecPolicy
{

    /**
     * Every flag except ActiveXScripting starts as true, but MotSecPrefs.read assigns all thirteen
     * flags and uses false for any missing preference, so these starting values only last in a
     * policy that read has not filled.
     */
    boolean GlobalExec = true;
    boolean GlobalNet = true;
    boolean GlobalUI = true;
    boolean GlobalDialog = true;
    boolean GlobalWrite = true;
    boolean GlobalRead = true;
    boolean GlobalDelete = true;
    boolean RegGlobalRead = true;
    boolean RegGlobalWrite = true;
    boolean RegGlobalDelete = true;
    boolean ExternalClasses = true;
    boolean JDirect = true;
    boolean ActiveXScripting = false;
    final static public int ALL_OFF = 1;

    /**
     * Both exclusion lists start as empty arrays rather than null, so dumpPolicy can loop over
     * them without a null check.
     */
    public String[] FileExcludePath = new String[0];
    public String[] RegExcludePath = new String[0];

   public MotSecPolicy() {
   }

   public void setSecurityLevel(int level) {
   }

   public String toString()
   {
      return dumpPolicy();
   }

   /**
    * Writes one "Name: value" line per flag in a fixed order, then one "File: " line per file
    * exclusion, then one "Reg: " line per registry exclusion; toString returns the same text.
    */
   String dumpPolicy()
   {
      StringBuffer sb = new StringBuffer();
      sb.append("GlobalExec: " + GlobalExec + "\n");
      sb.append("GlobalNet: " + GlobalNet + "\n");
      sb.append("GlobalUI: " + GlobalUI + "\n");
      sb.append("GlobalDialog: " + GlobalDialog + "\n");
      sb.append("GlobalWrite: " + GlobalWrite + "\n");
      sb.append("GlobalRead: " + GlobalRead + "\n");
      sb.append("GlobalDelete: " + GlobalDelete + "\n");
      sb.append("RegGlobalRead: " + RegGlobalRead + "\n");
      sb.append("RegGlobalWrite: " + RegGlobalWrite + "\n");
      sb.append("RegGlobalDelete: " + RegGlobalDelete + "\n");
      sb.append("JDirect: " + JDirect + "\n");
      sb.append("ActiveXScripting: " + ActiveXScripting + "\n");
      sb.append("ExternalClasses: " + ExternalClasses + "\n");

      for (int i = 0; i < FileExcludePath.length; i++)
      {
         sb.append("File: " + FileExcludePath[i]);
         sb.append("\n");
      }
      for (int i = 0; i < RegExcludePath.length; i++)
      {
         sb.append("Reg: " + RegExcludePath[i]);
         sb.append("\n");
      }

      return sb.toString();

   }
}
