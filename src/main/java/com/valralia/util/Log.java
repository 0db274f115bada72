package com.valralia.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

/**
 * Log and debug facility.
 * It provides a single static object "log" which is a PrintWriter
 * set up based on the preference "log.logtype".
 * The available options for log.logtype are:
 * <NL>
 * <LI>CONSOLE - send debug to console (default)
 * <LI>FILE - send debug to file, where file is specified by the
 *    preference "log.logfile".
 * <LI>DISCARD - do not send debug anywhere.
 * <LI>TIME - send debug through a TimePrintWriter.
 * </NL>
 * Any other log type discards the output.
 * The static setLog methods build a PrintWriter for a given log type.
 * @see java.io.PrintWriter
 */

public class Log
{
  //-------------------------  Public Constants -------------------------
  /**
   * Send debug to console (used if no log.logtype is specified)
   */
  public static final int CONSOLE  = 1;

  /**
   * Send debug messages to file,
   * where file is specified by log.logfile.
   */
  public static final int FILE = 2;

  /** Not handled by setLog; output is discarded. */
  public static final int BUFFER = 3;

  /**
   * Send debug messages to nowhere - do not send anywhere,
   * and do not buffer.
   */
  public static final int DISCARD  = 4;

  /**
   * Send debug messages through a TimePrintWriter.
   */
  public static final int TIME  = 5;

  //------------------------- Class data members ------------------------

  /** Primary logging output stream for debug and error messages */
  public static PrintWriter log = null;

  /**
   * Kept across calls, so a FILE request without a name reuses the last given file.
   */
  private static String outputFile = null;


  //-------------------------- Static Initializer Block  --------------

  static
    {
      /* Construct a default logger from the preferences
       * log.logtype and log.logfile
       */
   log = setLog(MotivePrefs.getProperty("log.logtype", "CONSOLE"),
		                              MotivePrefs.getProperty("log.logfile"));
    }

    /**
     * Method to access current log output file if applicable.
     *
     * @returns full name of the most recently specified log output file,
     * or null if none was ever given.
     * This is <b>NOT</b> the current log output <code>PrintWriter log</code>
     */
      public static String getOutputFile()
    {
      return outputFile;
    }



    /** Builds a PrintWriter for the named log type.
     *
     * @param logType String indicating which type of logging is desired,
     * valid values are
     *  CONSOLE, FILE, DISCARD, TIME.  If null or invalid, the
     *  output is discarded.
     *
     * @param logFile full name of file to use for logging, if
     *        one is specified.  If null, the current output file is kept.
     *
     * @return a PrintWriter for the requested log type.  The static
     * <code>log</code> is not changed.
     */
      public static PrintWriter setLog(String logType,String logFile)
    {
      if ( logType == null )
	return setLog(-1,logFile);

      if( logType.equalsIgnoreCase("CONSOLE") )
	return setLog(CONSOLE,logFile);

      else if( logType.equalsIgnoreCase("FILE") )
	return setLog(FILE,logFile);

      else if( logType.equalsIgnoreCase("DISCARD") )
	return setLog(DISCARD,logFile);

      else if( logType.equalsIgnoreCase("TIME") )
	return setLog(TIME,logFile);

      return setLog(-1,logFile);
    }


  /** Builds a PrintWriter for the given log type.
   *
   * @param logType indicates what type of logging is desired,
   * valid values are the constants defined:
   *  CONSOLE, FILE, DISCARD, TIME.  If any other, the
   *  output is discarded.
   *
   * @param logFile full name of file to use for logging, if
   *        one is specified.  If null, the current output file is kept.
   *
   * @return a PrintWriter for the requested log type.  The static
   * <code>log</code> is not changed.
   */
    public static PrintWriter setLog(int logType,String logFile)
    {
      PrintWriter pw = null;

      // Set global logFile if a new one is defined
      if ( logFile != null)
	{
	  outputFile = logFile;
	}

      try
	{
	  switch( logType)
	    {
	    case DISCARD:		// Create discard logger writes to null stream
	      // Output written here is dropped; NullPrintWriter is given no target.
	      pw = new NullPrintWriter(null);
	      break;

	    case FILE:
	      // Always set logger to file when FILE is specified, even if same name
	      if(outputFile == null)	// Filename not set
		pw = new NullPrintWriter(null);
	      else
		try
		  {
		    FileOutputStream fos =
		      new FileOutputStream( outputFile );
		    OutputStreamWriter osw = new OutputStreamWriter(fos,"UTF8");
		    pw = new PrintWriter(osw, true);
		  }
		catch(IOException e)
		  {
		    System.out.println("Error setting logger to file " + outputFile + " : " + e);
		    pw = new NullPrintWriter(null);
		  }
	      break;
	    case TIME:
	      pw = new TimePrintWriter(null);
	      break;

	    case CONSOLE:
	      // Autoflush on, so console lines show at once.
	      pw = new PrintWriter(new OutputStreamWriter(
				       System.out,"UTF8"),true);
	      break;

	    default:
	      pw = new NullPrintWriter(null);
	    }
	}
      catch(UnsupportedEncodingException ue)
	{
	  System.out.println("UTF8 Encoding not supported!!  Logger is dead");
	  pw = new NullPrintWriter(null);
	}
      return pw;
    }


    //------------------------ Error Handling Methods ----------------------
 /**
  * Print stack trace to <code>log</code>.
  */
 public static void printStackTrace(java.lang.Throwable thr)
 {
   thr.printStackTrace(log);
 }

 } //Log
