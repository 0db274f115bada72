/*
 * Runs one whole interpreter session from start to finish and then exits the process. It may first
 * install a security manager chosen by reflection. It then runs a start script, then one of three
 * modes: the debug console, an interactive command loop, or a single map file. Last it runs a stop
 * script. Every path ends in System.exit, with status 1 on fatal failures and 0 otherwise, so the
 * caller never regains control.
 */
package com.valralia.JSInterp;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class js_main implements Runnable
	{

	public void run()
		{

		// The security manager is installed before any script runs, so every later start, map and
		// stop script executes under it.
		if(JS.use_security)
			{
			try
				{
				String clsname = "com.valralia.JSInterp.";
				// The class name is picked from the java.vendor property, which selects either the
				// ms_sm or the sm implementation in this package.
				if(System.getProperty("java.vendor").startsWith("Microsoft"))
					clsname += "ms_sm";
				else
					clsname += "sm";
				Class class1 = Class.forName("java.lang.String");
				Class class2 = Class.forName("java.lang.String");
				Class smclass = Class.forName(clsname);
				// Both parameter types are String because the chosen constructor takes the map
				// path and the preferences file path.
				Class params[] = new Class[]{class1,class2};
				Constructor constructor = smclass.getConstructor(params);

				String pfile;
				pfile = System.getProperty("motive.installpath") + File.separator +
	                 		"etc" + File.separator + "motprefs";

				// The preferences path is built as install-path property + separator + etc +
				// separator + motprefs.
				Object args[] = new Object[]{JS.mappath,pfile};
				SecurityManager sm = (SecurityManager) 
					 constructor.newInstance(args);
				System.setSecurityManager(sm);
				}
			catch(Throwable t)
				{
				// Any failure to install the manager is fatal, so no script can run without it
				// once use_security is set.
				JS.println("failed to install security manager: "+t);
				if(JS.is_debug) t.printStackTrace(System.out);
				
				// The underlying constructor exception is printed separately because an
				// InvocationTargetException only wraps the real cause.
				if(t instanceof java.lang.reflect.InvocationTargetException)
					{
					((java.lang.reflect.InvocationTargetException)t).
						      getTargetException().printStackTrace(System.out);
					System.out.println(((InvocationTargetException)t).getTargetException());
					}

				System.exit(1);
				}
			}
	/*
	*  Call sapi_start
	*/
		if (JS.use_simple_api)
			{
			// is_visit is switched off for the start script and restored afterwards, so the start
			// script is not treated as a visit.
			boolean is_visit = JS.is_visit;
			JS.is_visit = false;
			try
				{
				if (JS.sstart_verify == false)
					throw new SecurityException("Sapi_start failed to verify");
				if (JS.start_name != null)
					JS.parseStream(JS.open_map_file(JS.start_name));
				else JS.run_Default_sapi_start("sapi_start not specifed ..  defaulting to internal sapi_start");
				}

			catch (Throwable t)
				{
				// The failure text is kept in sapi_start_failure, and the built-in start routine
				// runs as a fallback.
				JS.sapi_start_failure = "Sapi_start "+ JS.start_name+" execution failed "+t.getMessage();
				try
					{
				
					JS.run_Default_sapi_start("Sapi_start "+JS.start_name+ " failed..  running internal sapi_start");
					}
				catch (Throwable sd)
					{
					if (JS.is_debug)
						System.out.println(sd.getMessage());
					sd.printStackTrace();

					// Only when both the named and the built-in start routines fail does the
					// process stop with status 1.
					JS.errprintln("Internal sapi_start execution failed... check validity of motive.zip and JS.zip");
					System.exit(1);
					}
				}
			JS.is_visit = is_visit;
		}

		if(JS.debug_mode)
			{
			System.out.println("In Debug Mode");
			try	{
				JS.dbg = new JSDebug(JS.map_name);
				JS.dbg.console();
				}
			catch(Throwable t)
				{
				System.out.println(t);
				}
			}
		else
			{
			if(JS.map_name == null)
				{
				// With no map named, inputs from getNextIS are parsed one after another until it
				// returns null.
				while(true)
					{
					System.out.print("cmd> ");
					System.out.flush();

					InputStream is = JS.getNextIS();
					if(is == null)
						break;

					// A failing input is reported and the loop continues with the next one.
					try
						{ JS.parseStream(is); }
					catch(Throwable t)
						{ if(JS.is_debug)
							t.printStackTrace(System.out);
						else
							System.out.println(t);
						}
					}
				}
			else
				{
				try
					{
					if(JS.is_debug)
						JS.println("Running map "+JS.map_name);
					JS.parseStream(JS.open_map_file(JS.map_name));
					}
				catch(Throwable t)
					{
					if(JS.is_debug)
						t.printStackTrace(System.out);

					// A map failure is fatal: the error is written with this prefix and the
					// process exits with status 1.
					JS.errprintln(""+(char)30+"250: "+t);
					System.exit(1);
					}
				}
			}
		/*
		 * Call sapi_stop
		 */
		if (JS.use_simple_api)
			{
			// These flags are cleared before the stop script and never restored, because the
			// process exits right after it.
			JS.debug_mode = false;
			JS.is_visit = false;
			JS.visit_total = 0; 
			try
				{
				if (JS.sstop_verify == false)
					throw new SecurityException("Sapi_stop failed to verify");
				if (JS.stop_name != null)
					JS.parseStream(JS.open_map_file(JS.stop_name));
				else JS.run_Default_sapi_stop("sapi_stop not specified... defaulting to internal sapi_stop");
				}
			catch (Throwable t)
				{
				JS.sapi_stop_failure = "Sapi_stop "+ JS.stop_name+" execution failed "+t.getMessage();
				try
					{
					JS.run_Default_sapi_stop("Sapi_stop "+JS.stop_name+ " failed..  running internal sapi_stop");
					}
				catch (Throwable st)
					{
					JS.errprintln("Internal sapi_stop execution failed... check validity of motive.zip and JS.zip");
					System.exit(1);
					}
				}
		}
	// Reached after every mode that does not exit earlier, so a normal session always ends with
	// status 0.
	System.exit(0);
	}
}
