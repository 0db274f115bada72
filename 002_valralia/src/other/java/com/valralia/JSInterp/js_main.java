/*
 * Runs the interpreter in a fixed order: it optionally installs a security manager, then runs the
 * start script, then the debug console, an interactive shell or a single map, then the stop
 * script, and then ends the process. All state is shared through static fields on JS, such as the
 * mode flags and the script and map names set before run is called. Each phase that cannot recover
 * calls JS.exit(1), and a normal pass ends with JS.exit(0), so run never returns normally.
 */
package com.valralia.JSInterp;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * js_main.java
 */
public class js_main implements Runnable {
    /**
     * main body
     */
    public void run() {
	/*
	 * if security, security manager
	 */
	if (JS.use_security) {
	    try {
		SecurityManager sm;
		
		//
		// look to see if we running under a Microsoft VM, then use
		// ms_sm to install...
		//
		String smclass;
		// The security manager class is picked by name from the java.vendor property and built by
		// reflection, so neither class is referenced directly in this code.
		String vendor = System.getProperty("java.vendor");
		if (vendor.startsWith("Microsoft"))
		    smclass = "com.valralia.JSInterp.ms_sm";
		else
		    smclass = "com.valralia.JSInterp.sm";
		
		Class partypes[] = new Class[2];
		partypes[0] = Class.forName("java.lang.String");
		partypes[1] = Class.forName("java.lang.String");
		// Both candidate classes must offer a public constructor taking two Strings: the map path
		// and the preferences file path built below.
		Constructor cnstrct =
		    Class.forName(smclass).getConstructor(partypes);
		
		String options =
		    System.getProperty("motive.installpath") +
		    File.separator +
		    "etc" + File.separator + "motprefs";
		Object arglist[] = new Object[2];
		arglist[0] = JS.mappath;
		arglist[1] = options;
		// The manager is installed before any script is parsed, so the start script and every
		// later script run under it.
		sm = (SecurityManager)cnstrct.newInstance(arglist);
		
		System.setSecurityManager(sm);
	    }
	    catch (Throwable e) {
		JS.println("failed to install security manager: " + e);
		JSDebugLog.printStackTrace(e);
		// A failure inside the constructor arrives wrapped in InvocationTargetException, so its
		// target is logged as well, since the wrapper's trace only shows the reflective call.
		if (e instanceof java.lang.reflect.InvocationTargetException) {
		    JSDebugLog.printStackTrace(((InvocationTargetException)
						e).getTargetException());
		    JSDebugLog.log.println(((InvocationTargetException)
					    e).getTargetException());
		}
		// If a security manager was requested but could not be installed, the run stops here.
		JS.exit(1);
	    }
	}
	
	//
	// Run Authorize script file...
	// 
	if (JS.use_simple_api) {
	    boolean tmp_is_visit;
	    // is_visit is cleared while the start script runs and restored after it, so the start
	    // script never runs in visit mode.
	    tmp_is_visit = JS.is_visit;
	    JS.is_visit = false;
	    try{
		// A failed verification is thrown into the catch below, so it takes the same fallback path
		// as a script error.
		if (JS.sstart_verify != true) {
		    //
		    // Failed to Authorize?
		    //
		    throw new SecurityException("Sapi_start failed to verify");
		} 
		
		if (JS.start_name == null) {
		    JS.run_Default_sapi_start("sapi_start not specifed ..  " +
					      "defaulting to internal sapi_start");
		} else {
		    InputStream in;
		    in = JS.open_map_file(JS.start_name);
		    JS.recordMapStart(JS.start_name);
		    JS.parseStream(in);
		    
		}
		
	    } catch(Throwable t) {
		
		//
		// Running the sapi_start file specified is failing
		//  for some reason.
		//
		JS.sapi_start_failure = "Sapi_start " + JS.start_name + 
		    " execution failed " + t.getMessage();
		
		//
		// Fall back to the internal sapi_start
		//
		try {
		    // sapi_start_failure keeps the reason for the first failure, and ends in "null" if the
		    // throwable has no message. The internal start script then runs, and only if it also
		    // throws does the process end with status 1.
		    JS.run_Default_sapi_start("Sapi_start " + JS.start_name + 
				     " failed..  running internal sapi_start");
		} catch (Throwable tw) {
		    if (JS.is_debug) {
			JSDebugLog.log.println(tw.getMessage());
		    }
		    tw.printStackTrace();
		    JS.errprintln("Internal sapi_start execution failed... " +
				  "check validity of motive.zip and JS.zip");
		    JS.exit(1);
		}
	    }
	    JS.is_visit = tmp_is_visit;
	}//Use_simple_api
	
	
	
	/*
	 * parse and execute
	 */
	if (JS.debug_mode) {
	    JSDebugLog.log.println("In Debug Mode");
	    try{
		// Debug mode hands the whole map to the JSDebug console. Errors are only logged, and the
		// run goes on to the stop phase.
		JS.dbg = new JSDebug(JS.map_name);
		JS.dbg.console();
	    } catch(Throwable t) {
		JSDebugLog.log.println(t);
	    }
	    
	} else if (JS.map_name == null) {
	    //
	    // shell mode
	    //
	    InputStream in;
	    // With no map name, each stream from getNextIS is parsed on its own. An error is printed
	    // and the loop continues, and only a null stream ends the shell.
	    while (true) {
		JSDebugLog.log.print("cmd> ");
		JSDebugLog.log.flush();
		if ((in = JS.getNextIS()) == null)
		    break;
		try {
		    JS.parseStream(in);
		} catch (Throwable e) {
		    if (JS.is_debug) {
			JSDebugLog.printStackTrace(e);
		    } else {
			JSDebugLog.log.println(e);
		    }
		}
	    }
	    
	} else {
	    //
	    // one (and only one!) map
	    //
	    try {
		if (JS.is_debug) {
		    JS.println("Running map " + JS.map_name);
		}
		InputStream in = JS.open_map_file(JS.map_name);
		
		// recordMapStart is called just before parsing, as it is for the start and stop scripts.
		JS.recordMapStart(JS.map_name);
		JS.parseStream(in);
	    } catch (JavaException e) {
		//uncaught java exception
		JS.errprintln ((char) 30 + "250: " + e);
		// JavaException wraps a Java throwable raised by script code. Its trace goes to standard
		// output, while the message carries the same char 30 and "250: " prefix used for other
		// failures below.
		Throwable te = e.getException();
		if (te != null) {
		    te.printStackTrace(System.out);
		}
		JS.exit(1);
	    } catch (Throwable e) {
		if (JS.is_debug) {
		    JSDebugLog.printStackTrace(e);
		}
		JS.errprintln((char)30+"250: " + e);
		JS.exit(1);
	    }
	}
	
	//
	// Run DeAuthorize script file...
	// 
	if (JS.use_simple_api) {
	    // The debug and visit flags and the visit count are reset before the stop script. Unlike
	    // the start phase they are not restored, since the process exits right after.
	    JS.debug_mode = false;
	    JS.is_visit = false;
	    JS.visit_total =0;
	    try{
		if (JS.sstop_verify != true) {
		    //
		    // Failed to Authorize?
		    //
		    throw new SecurityException("Sapi_stop failed to verify");
		} 
		
		if (JS.stop_name == null) {
		    JS.run_Default_sapi_stop("sapi_stop not specified... "+
					    "defaulting to internal sapi_stop");
		} else {
		    InputStream in;
		    in = JS.open_map_file(JS.stop_name);
		    JS.recordMapStart(JS.stop_name);
		    JS.parseStream(in);
		}
		
	    } catch(Throwable t) {
		
		//
		// Running the sapi_stop file specified is failing
		//  for some reason.
		//
		JS.sapi_stop_failure = "Sapi_stop " + JS.stop_name + 
		    " execution failed " + t.getMessage();
		
		//
		// Fall back to the internal sapi_stop
		//
		try {
		    // This is the same fallback as for the start script: the failure is kept in
		    // sapi_stop_failure, and only a failing internal stop script ends the process with
		    // status 1.
		    JS.run_Default_sapi_stop("Sapi_stop " + JS.stop_name + 
			      " failed..  running internal sapi_stop");
		} catch (Throwable tw) {
		    JS.errprintln("Internal sapi_stop execution failed... " +
				  "check validity of motive.zip and JS.zip");
		    JS.exit(1);
		}//try
	    }//try
	}//Use_simple_api
	
	/*
	 * exit
	 */
	JS.exit(0);
    } // run

} // js_main
