/*
 * Chooses the PrintWriter held in the shared static log field, based on two MotivePrefs properties
 * that are read once in the static initializer. The writer can be the console, a file, a
 * TimePrintWriter or a NullPrintWriter.
 */
package com.valralia.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class Log {

    // **************** Define constants for loggers
    /**
    * Log To the system output stream
    */
    public static final int CONSOLE = 1;
    /**
    * Log to a given file
    */
    public static final int FILE = 2;
    /**
    * Discard all prints
    */
    public static final int BUFFER = 3;
    /**
    * Discard all prints
    */
    public static final int DISCARD = 4;
    /**
    * Log through a TimePrintWriter
    */
    public static final int TIME = 5;

    public static PrintWriter log = null;

    private static String outputFile = null;

    static {

        // The log type defaults to CONSOLE, and the log file property may be null.
        log = setLog(MotivePrefs.getProperty("log.logtype","CONSOLE"), 
                     MotivePrefs.getProperty("log.logfile"));
    } 

    public static void printStackTrace(Throwable e) {
	e.printStackTrace(log);
    }

    /**
     * Names are matched ignoring case, and null or any other name maps to -1, which yields a
     * NullPrintWriter; BUFFER has no name here.
     */
    public static PrintWriter setLog(String type, String file) {
        if(type == null)
            return setLog(-1, file);
        if(type.equalsIgnoreCase("CONSOLE"))
            return setLog(CONSOLE, file);
        else if(type.equalsIgnoreCase("FILE"))
            return setLog(FILE, file);
        else if(type.equalsIgnoreCase("DISCARD"))
            return setLog(DISCARD, file);
        else if(type.equalsIgnoreCase("TIME"))
            return setLog(TIME, file);
        else
            return setLog(-1, file);
    }

    /**
     * Returns a new writer without assigning it to log, so callers must store it themselves.
     */
    public static PrintWriter setLog(int logType, String outputFile) {
        // A null argument keeps the file remembered from an earlier call, so a later FILE request
        // can still reuse it.
        if(outputFile != null)
            Log.outputFile = outputFile;

	try {
            switch(logType) {
            case CONSOLE:
                // Autoflush is on, so each println reaches System.out at once, encoded as UTF-8.
                return new PrintWriter(
	            new OutputStreamWriter(System.out, "UTF8"), true);
            case DISCARD:
                return new NullPrintWriter(null);
            case TIME:
                return new TimePrintWriter(null);
            case FILE:
                try {
                    // FILE with no file ever given discards all output.
                    if(Log.outputFile == null) {
                        return new NullPrintWriter(null);
                    } return new PrintWriter( new OutputStreamWriter(
		        new FileOutputStream(Log.outputFile), "UTF8"), true);
                } catch(IOException e) {
                    // Open failures are reported on standard output rather than through a logger,
                    // and all later output is then discarded.
                    System.out.println("Error setting logger to file " 
                        + Log.outputFile + " : " + e);
                    return new NullPrintWriter(null);
                }
                default:
                    return new NullPrintWriter(null);
            }
        } catch( UnsupportedEncodingException e ) {
            System.out.println("UTF8 Encoding not supported!!  Logger is dead");
            return new NullPrintWriter(null);
        }
    }

    /**
    * Returns the output file name
    */
    public static String getOutputFile() {
        return outputFile;
    }
}
