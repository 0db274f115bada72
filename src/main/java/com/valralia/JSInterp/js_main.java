package com.valralia.JSInterp;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class js_main implements Runnable
{
  /**
   * Main loop starts here
   *
   */
  public void run()
  {
    // --------------------------------------------------------
    // Start Section 1
    // Section one performs processing needed before execution

    if( JS.use_security  )
      try
      {
	String vendor = System.getProperty( "java.vendor" );
	// The security manager class depends on the JVM vendor; a vendor string starting with
	// "Microsoft" selects ms_sm, anything else selects sm.
	String secmgr_str = vendor.startsWith("Microsoft") ? 
	  "com.valralia.JSInterp.ms_sm" : "com.valralia.JSInterp.sm";
	Class[] clz = new Class[2];
	
	// Both constructor parameters are String, matching the two values passed below: the map path
	// and the prefs file path.
	clz[0] = Class.forName( "java.lang.String" );
	clz[1] = Class.forName( "java.lang.String" );

	Constructor sm_cons = 
	  Class.forName(secmgr_str).getConstructor(clz);
	String prefs_file = System.getProperty("motive.installpath") +
	  File.separator + "etc" + File.separator + "motprefs";

	System.setSecurityManager( (SecurityManager)sm_cons.newInstance(new Object[]{ JS.mappath, prefs_file }) );
       
      } catch ( Throwable t ) {
	// Any failure to load or construct the security manager is fatal, so the map never runs
	// without the requested security.
	JS.println("failed to install security manager: " + t );
	JSDebugLog.printStackTrace( t );
	if ( t instanceof InvocationTargetException )
	{
	  // Reflection wraps constructor failures in InvocationTargetException, so the real cause is
	  // logged separately.
	  JSDebugLog.printStackTrace( ((InvocationTargetException) t).getTargetException() );
	  JSDebugLog.log.println( ((InvocationTargetException) t).getTargetException() );
	}
	JS.exit( 1 );
      }

    // end Section 1
    // --------------------------------------------------------

    // --------------------------------------------------------
    // Start Section 2
    // Run the start section of a simple API if it is turned on

    if( JS.use_simple_api )
    {
      // The visit flag is switched off while sapi_start runs and restored afterwards, so the start
      // code is not counted as part of the map's run.
      boolean save_visit = JS.is_visit;
      JS.is_visit = false;
      
      try {
	   // An unverified sapi_start is treated as a failure, so the internal sapi_start runs in its
	   // place.
	   if( JS.sstart_verify )
	     JS.run_sapi_start( "Sapi Start" );
	   else
	     throw new SecurityException( "Sapi_start failed to verify" );
      } catch( Throwable t ) {
	   // if the sapi_file fails to execute then we will resort to our
	   // internal methods
	   
	   // first line, remember the sapi_start failure
	   JS.sapi_start_failure = "Sapi_start " + JS.sapi_start_path + 
		" execution failed " + t.getMessage();
	   
	   // second line, Run the internal sapi_start
	   try {
		// The internal sapi_start is the fallback; if it also fails there is nothing left to run,
		// and the process exits with status 1.
		JS.run_sapi_start( "Sapi_start " + JS.sapi_start_path 
					+ " failed..  running internal sapi_start" );
	   } catch( Throwable t2 ) {
		// if the internal methods are broken, then resort to errprintln
		if( JS.is_debug )
		  	JSDebugLog.log.println( t2.getMessage() );
		t2.printStackTrace();
		JS.errprintln( "Internal sapi_start execution failed... check validity of motive.zip and JS.zip" );
		JS.exit( 1 );
	   }
      }
      
      JS.is_visit = save_visit;
    }

    // End Section 2
    // --------------------------------------------------------

    // --------------------------------------------------------
    // Start Section 3
    // Section three runs the script or the implicit interpreter
    // In debug mode the map runs under the debugger console
    
    if( JS.debug_mode )
    {
      JSDebugLog.log.println( "In Debug Mode" );

      try 
      {
	// In debug mode, errors from the debugger console are only logged, and execution still
	// continues on to the sapi_stop section.
	JS.dbg = new JSDebug( JS.map_name );
	JS.dbg.console();
      } catch ( Throwable t ) {
	JSDebugLog.log.println( t );
      }
      // The stop code that JS.exit runs is not debugged: a breakpoint or step there would wait
      // for a console that has ended.
      JS.debug_mode = false;
    }
    else
    {
      // running in script mode
      // if we do not have a file name, we run as an implicit interpreter
      if( JS.map_name == null )
	for( ; ; )
	{
	  JSDebugLog.log.print( "cmd> " );
	  JSDebugLog.log.flush();
	  // A null stream ends the interactive loop; errors from a single command are reported and the
	  // loop goes on to the next prompt.
	  InputStream bufin = JS.getNextIS();
	  if( bufin == null )
	    break;
	  try 
	  {
	    JS.recordMapStart( "cmd" );
	    JS.parseStream( bufin );
	  } catch ( Throwable t ) {
	    if( JS.is_debug )
	      JSDebugLog.printStackTrace( t );
	    else
	      JSDebugLog.log.println( t );
	  }
	}
      else
	try
	{
	  
	  if( JS.is_debug )
	    JS.println( "Running map " + JS.map_name );
	  // run standard script file mode
	  InputStream is = JS.open_map_file( JS.map_name );

	  // The map start is recorded only after the map file has opened, so a map that cannot be
	  // opened is never recorded as started.
	  JS.recordMapStart( JS.map_name );
	  
	  JS.parseStream( is );
	  is.close();
	} catch ( JavaException je ) {
	  // exception from java library
	  JS.errprintln( "\u001e250: " + je );
	  // A JavaException can carry the underlying library exception, and that stack trace is
	  // printed to stdout.
	  Throwable je_throable = je.getException();
	  if( je_throable != null )
	    je_throable.printStackTrace( System.out );
	  JS.exit( 1 );
	} catch ( Throwable t ) {
	  // exception from JS
	  if( JS.is_debug )
	    JSDebugLog.printStackTrace( t );
	  JS.errprintln( "\u001e250: " + t );
	  JS.exit( 1 );
	}
    }
    
    // end Section 3
    // --------------------------------------------------------
    
    // --------------------------------------------------------
    // Start Section 4
    // Section 4 runs the simple API end code if it was turned on
    
    if( JS.use_simple_api )
    {
      // Debug and visit tracking are switched off before sapi_stop, so the stop code is neither
      // debugged nor counted as part of the map's run.
      JS.debug_mode = false;
      JS.is_visit = false;
      JS.visit_total = 0;
      try {
	if( JS.sstop_verify  )
	  JS.run_sapi_stop( "sapi_stop", false );
	else
	  throw new SecurityException( "Sapi_stop failed to verify" );
      } catch ( Throwable t ) {
	// if the sapi_file fails to execute then we will resort to our
	// internal methods
	   
	// first line, remember the sapi_stop failure
	JS.sapi_stop_failure = "Sapi_stop " + JS.sapi_stop_path + 
	  " execution failed " + t.getMessage();
	   
	// second line, Run the internal sapi_stop
	try {
	  // If the external sapi_stop fails or is unverified, the internal version runs instead; if
	  // that also fails, the process exits with status 1.
	  JS.run_sapi_stop( "Sapi_stop " + JS.sapi_stop_path 
			    + " failed..  running internal sapi_stop", false );
	} catch( Throwable t2 ) {
	  // if the internal methods are broken, then resort to errprintln
	  JS.errprintln( "Internal sapi_stop execution failed... check validity of motive.zip and JS.zip" );
	  JS.exit( 1 );
	}
      }
    }

    // end Section 4
    // --------------------------------------------------------
    
    JS.exit( 0 );
  }
}
