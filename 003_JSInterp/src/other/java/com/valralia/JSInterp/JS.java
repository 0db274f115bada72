/*
 * Boots and drives a script interpreter from static state. main1 turns leading dash flags into
 * static fields and creates a class loader by reflection. add_map_file then unpacks .mzp archives
 * with zunpack into three stores: compiled maps in map_hash, class bytes pushed into jscl, and
 * file names in file_hash. Control then passes to a loader_glue class that starts js_main. Later
 * entry points (runMap, eval, the default start and stop scripts) all end in parseStream, which
 * reuses one JSParser and interprets its tree. getNextIS gathers console input for the same
 * parser.
 */
package com.valralia.JSInterp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class JS 
{
	static JSParser parser = null;
	static JSDebug dbg =null;
	static String MainMap = "";
	static boolean is_debug = false;
	static boolean is_visit = false;
	static boolean use_security = false;
	static boolean use_simple_api=false;
	static boolean run_mcm = false;
	static boolean audit_map = false;
	static boolean debug_mode = false;
 	static String mappath = null;
	static String defobj = null;
    static String map_name = null;
	static String archiveName = null;
    static String mapnamenopath = null;
	static String start_name=null;   // the start archive name
	/**
	 * Script run by run_Default_sapi_start; it reads argv slots 0 and 1, so those must be set
	 * before it is parsed.
	 */
	static String def_sapi_start = "mapi = com.valralia.api.MapApi.Create();\n mapi.BeginMap(com.valralia.JSInterp.JS.argv[0],com.valralia.JSInterp.JS.argv[1]);\n";
	static String def_sapi_stop = "mapi.EndMap();\n";
	static String def_sapi_stop_fail = "mapi.EndMapFailed();\n";
	

	static boolean sstart_verify = true;
	static boolean sstop_verify = true;
	static String stop_name =null;		   // the stop archive name 
	static String sapi_start_failure = null;
	static String sapi_stop_failure = null;
    /**
     * Starts at -1; parseStream adds each parsed tree's node count to it while is_visit is set.
     */
    static int visit_total = -1;
	static int visit_count = 0;
	static int last_pctdone = 0;
	/**
	 * Slot 0 holds the map name, or the object passed to runMap or eval; leftover command-line
	 * arguments fill slots 1 upward.
	 */
	public static Array argv = new Array();	
	public static String  rval = null;
 
	/**
	 * main1 seeds this with java.lang and tst, then appends one entry for each -p flag.
	 */
	static Vector importedPackages = new Vector(); 
	/**
	 * Created by main1 or init; add_map_file pushes every unpacked class into it through a
	 * reflective add_raw_class call, so it must exist before any archive is added.
	 */
	public static ClassLoader jscl; 
  

	// the hashtables that maintain the mappings between
	// map names and file names.
	static Hashtable map_hash = new Hashtable();  // this holds compiled maps 
	/**
	 * Values are read back by extractFile as archive paths to reopen, keyed by the file's name
	 * inside the archive.
	 */
	static Hashtable file_hash = new Hashtable();	// this holds non cls files read into memory
	/**
	 * Written once by setmapUUID.
	 */
	static String mapUUID = null;
    static String thispackname = ""; // the package name of the primary map

    public static String get_sapi_start_file()
    {
    	return start_name;
    }

    public static String get_sapi_stop_file()
    {
    	return  stop_name;
    }
 
     /**
      * Each message is preceded by control character 30 and tagged "500: "; runMap writes the same
      * byte with a "250: " tag when a map cannot be run.
      */
     public static void println(String x) 
    {
    	System.out.print((char) 30);
    	System.out.println("500: " +x);
    	
    }

    public static void println(Exception e)
    {
    	println(e.toString());
    }

	public static void setDefaultObject(String val)
	{
		defobj = val;	
	}    	 

	// map or application file names
	static String add_map_file(String path) throws IOException
	{
		// Resolves the path, unpacks it, records its maps, classes and files, then recurses into
		// each declared dependency. If the path is missing and ends in .mzp, three fallbacks are
		// tried in order. The last fallback failing throws IOException.
		Class avclass =null ;
		Object obargs[] = new Object[2] ;
		Class arclass[] = new Class[2] ;

		if (is_debug==true)
			println("Adding archive " + path);

		// does the archive name exist as is
		if (!new File(path).exists())
		{
			// if it doesn't then try changing it to the package name
			if (path.endsWith(".mzp"))
			{
				String arch = path.substring(path.lastIndexOf("/")+1,path.lastIndexOf(".mzp") );
				String oldarch = arch;
				println("arch is " + arch);
				arch = arch.replace('.','/');
				String archpath = arch;
				path = mappath + "/" + arch + ".mzp";
				if (is_debug==true)
					println("converting archive name to " + path);

				/// if it doesn't then try changing it to the archive name 
				if (!new File(path).exists())
				{
					if (is_debug ==true )
						println(path + " does not exist" );
					// if it doesn't then check for the class name
					arch = oldarch;
					// get the class name
					arch = arch.substring(arch.lastIndexOf(".")+1);
					// Second fallback keeps only the last dotted part, "test.mzp", directly under
					// mappath.
					arch = arch + ".mzp";
					path = mappath + "/" + arch ;

					if (is_debug==true)
						println("Converting archive name to " + path);

					if (!new File(path).exists())
					{
						if (is_debug==true)
							println(path + " does not exist");

						// look for the maps directory and append the 
						// package path and archive. 
						int v = path.indexOf("vendors");
						// Cuts the path just after the first "maps" that follows "vendors" and
						// appends the package path. For example, "/x/vendors/v/maps/test.mzp"
						// becomes "/x/vendors/v/maps/com/acme/test.mzp".
						int m = path.indexOf("maps",v);
						m = m + 4;
						String maproot = path.substring(0,m);
						path = maproot + "/" + archpath + ".mzp";
						if (is_debug==true)
							println("Resetting maps directory to " + path);

						if ((new File(path)).exists())
						{
							// we found a possible match in the maps directory
						}
						else
						{
							println("FAILED to file map file " + path + " .....  exiting");
							throw new IOException("File Not Found ");
						}
					}
				}
			}
		}
		zunpack unpacker = null;
		
		try 
		{
			// An archive that cannot be read is reported, and the same IOException is rethrown to
			// the caller.
			unpacker = new zunpack(path);
			unpacker.unpack(false);
		}
		catch (IOException e)
		{
			println("Error: " + path + " is not a valid mzp file");
			throw e;
		}
		Hashtable h = unpacker.get_maps();
		Enumeration e = h.keys();
		// add the maps to the map hashtable
		while (e.hasMoreElements())
		{
			String k = (String) e.nextElement();
			String mvk = k;
			// if we find __PrimaryMap__.mcm we need to map it to an actual name
			if (k.equals("__PrimaryMap__.mcm"))
			{
				if (is_debug)
					println("Inserting package name " + unpacker.getPackageName() + "as primary map");
				// The placeholder key is stored under the archive's package name. map_name set to
				// the placeholder by -mp is rewritten the same way, so argv[0] and later lookups
				// use the real name.
				mvk = unpacker.getPackageName();
				thispackname = mvk;
                if (map_name != null && map_name.equals("__PrimaryMap__.mcm"))
                {
                	map_name = mvk;
                }

                if (is_debug)
                	println ("map_name is " + map_name);

			}

			// A map with a name already present replaces the earlier entry.
			map_hash.put(mvk,h.get(k));
		}
		
		// unravel all class files control

		Hashtable hashclasses = unpacker.get_classes(); 
		Enumeration e1 = hashclasses.keys();
		//now add all the classes unpacked to the class loader.
		while (e1.hasMoreElements())
		{
			String keyt = (String) e1.nextElement();
			String k = keyt;
			byte[] b = (byte[]) hashclasses.get(k);

			// Each class is handed to the loader as add_raw_class(String, byte[]). Any failure
			// here ends the process with status -1 rather than throwing.
			try {
				arclass[0] = Class.forName("java.lang.String");
				arclass[1] =  (new byte[1]).getClass();
				avclass = jscl.getClass(); 
				Method m = avclass.getMethod("add_raw_class",arclass);
				obargs[0] = keyt;
				obargs[1] = b;
				m.invoke(jscl,obargs);							
			}
			catch (Exception ee) {
				println ("JSINTERP: SEVERE FAILURE");
				println ("JSINTERP CLASSES ARE CORRUPT");
				System.exit(-1);
			}
		}

		// transfer all the files to the file table
		copyHash(file_hash,(Hashtable) unpacker.get_files().clone());
		
		// check out all the dependancies and add them
		
		Enumeration dep = unpacker.get_depends();
		// Dependency names get ".mzp" appended and are resolved under mappath when it is set,
		// otherwise relative to the working directory.
		while (dep.hasMoreElements())
		{
			String depstr = (String) dep.nextElement();
			println("Map depends on: " + depstr );
			if (mappath == null)
			{
				add_map_file( depstr + ".mzp");
			}
			else
			{
				String depends = mappath + "/"+  depstr + ".mzp"; 
				add_map_file( depends);  	
			}
		}
		unpacker.close();
		// thispackname is static and dependencies are added before this line. A dependency holding
		// its own primary map therefore leaves its package name here, and an archive without one
		// returns whatever was last stored.
		return thispackname;
	}

	
	/**
	 * Returns true only after the named file is found in file_hash and extracted from the archive
	 * recorded for it. An unknown name throws FileNotFoundException unchanged; any other failure
	 * is printed and rethrown as IOException.
	 */
	public static boolean extractFile(String relativeDir, String outputDir) throws IOException 
	{
		try {
			String fromfile = null;
			fromfile = (String) file_hash.get(relativeDir);
			if (fromfile == null)
			{
				throw new FileNotFoundException("File was not found");

			}
			// this should be a file
		  	zunpack unpacker = new zunpack((new File(fromfile)).getPath());
		  	unpacker.extractfile(relativeDir,outputDir);
		  	unpacker.close();
		} catch (FileNotFoundException e1) {
			throw e1;
		}
		catch (Exception  e) 
		{
			println(e);
			e.printStackTrace(System.out);
			throw new IOException("Failed to Extract File from Archive");
		}
        return true;
	}


    /**
     * Parses flags, fills argv, and creates jscl. With -mcm it runs js_main directly. Otherwise it
     * loads Loader.base and the primary archive, then starts js_main through loader_glue.
     */
    public static void main1(String args[]) 
        throws ClassNotFoundException, 
	       InstantiationException, 
	    IllegalAccessException, 
	    IOException, 
	    NoSuchMethodException, 
	    InvocationTargetException
    {
	
		int argc=0;
		int argv_cnt = 0;
		Object obargs[] = null;
		Class arclass[] = null;
		
		importedPackages.addElement("java.lang");
		importedPackages.addElement("tst");
		// First pull any arguments for the map
		while((argc < args.length) && (args[argc].charAt(0)=='-')) {
            if(args[argc].equals("-d")) {
              is_debug=true;
            }
            if (args[argc].equals("-redirect"))
            {
				try {
		 			// The status file goes in the directory named by the last command-line
		 			// argument.
		 			PrintStream psout = new PrintStream(new FileOutputStream(args[args.length -1] + "/status.out"));
		 			System.setOut(psout);
				}
				catch (IOException e)
				{
					
					System.out.println("failed to open status.out");             
				}
            }
			else 
			
			if (args[argc].equals("-visit"))
			{
				is_visit = true;	
			}
			
			else
			if (args[argc].equals("-mp"))
			{
				argc++;
				archiveName = args[argc];     //com.acme.test.mzp
				//fix up win32 paths
				archiveName = archiveName.replace('\\','/');

				// mappath is everything before the last '/', "." for a bare file name.
				if (!( new File(archiveName)).exists()) 
				throw new IOException("Archive " + archiveName + " does not exist");
				// need to get the map name from the file name
				// need to get path from the file name
				int i= archiveName.lastIndexOf("/");
				mappath = (i != -1) ? archiveName.substring(0,i) : ".";
				// Placeholder name, replaced by the package name once add_map_file unpacks the
				// archive's primary map.
				map_name = "__PrimaryMap__.mcm";
				println("Map Name is " + map_name);
				println("Parent dir is: " +mappath);
			}
			else if(args[argc].equals("-sapi")) {
	    		use_simple_api=true;
		    	}
			else
			if (args[argc].equals("-defobj"))
			{
				argc++;
				defobj = args[argc];
			}
			else if(args[argc].equals("-S")) {
			 	use_security=true;
		    	}
			else
			if (args[argc].equals("-safail"))
			{
				sstart_verify = false;
			}
			else
			if (args[argc].equals("-sofail"))
			{
				sstop_verify = false;
			}						
			else
			if (args[argc].equals("-sa"))
			{
				// An existing file is loaded at once, and the name becomes its package name. Any
				// failure clears it to null, and a name that is not a file is kept as given.
				argc++;
				start_name = args[argc];     //com.acme.test.mzp
				// if this actually exists convert the name
				if (new File(start_name).exists())
				{
					try {
						start_name = add_map_file(start_name);
					}
					catch (Throwable e) {
						if (is_debug)
							println("sapi_start archive is invalid..  continuing");
					start_name = null;
						
					}
				}
				
			}	
			else
			if (args[argc].equals("-so"))
			{
				argc++;
				stop_name = args[argc];     //com.acme.test.mzp
				// if this actually exists convert the name
				if (new File(stop_name).exists())
				{
					try {
						stop_name = add_map_file(stop_name);
					}
					catch (Throwable e) {
						if (is_debug)
							println("sapi_stop archive is invalid. continuing");
							stop_name = null;
					}
				}
				
			}			
			else if(args[argc].equals("-p")) 
			{
				importedPackages.addElement(args[++argc]);
			}
			else if(args[argc].equals("-mcm")) {
				run_mcm=true;
			}
			else if(args[argc].equals("-debug")) {
				debug_mode=true;
			}						

		else if(args[argc].equals("-h")) 
		{
			printUsage();
			System.exit(0);
		}
			argc++;
	    }
		
		// If there are any extra args, use them as is 
		for(int i=argc;i<args.length;i++) 
		{
	    	argv.set(1+argv_cnt++,args[i]);
		}
		
		// Stays null when no -mp flag was given.
		argv.set(0,map_name);
	
		if (is_debug==true)
			argv.print();

		if (is_debug) 
		{
			for(int i=0;i<args.length;i++)
				println("arg: "+args[i]);
		}
	
		String jclass = null;
		// The vendor string picks which loader class to build; both are constructed with the
		// single argument "loader_glue", the same choice init makes.
		if (System.getProperty("java.vendor").startsWith("Microsoft") ) {
		jclass = "com.valralia.JSInterp.JSClassLoader";
		}
		else {
		jclass = "com.valralia.JSInterp.JDKClassLoader";
		}
	
		arclass = new Class[1];
		obargs = new Object[1];
		arclass[0] = Class.forName("java.lang.String");
	
		Class jc = Class.forName(jclass); 
		Constructor c = jc.getConstructor(arclass);
		obargs = new Object[1];
		obargs[0] = new String("loader_glue");
		jscl = (ClassLoader) c.newInstance(obargs);
	
		// the loader_glue class is loaded through jscl and starts js_main.
		
		if (run_mcm) // just run the map
		{
		// in this case the map name is the file name cached in map_name
		map_name =  (new File(archiveName)).getName();
		// For -mcm the map name is the archive's bare file name, and no archive is unpacked.
		new js_main().run();
		return;
		}

		// boot up map to start system
		String env = System.getProperty("motive.installpath");
		// Loader.base is taken from the etc directory under the motive.installpath property and
		// loaded before the primary archive.
		add_map_file(env + "/etc" + "/Loader.base");
	
		// check to see if the archivename exists if not change the name
		if (archiveName != null && !new File(archiveName).exists())
		{
			// get the package name:
			String pack = archiveName.substring(archiveName.lastIndexOf("/") +1,archiveName.lastIndexOf(".mzp"));
			// Rewrites a dotted archive name to a package path. For example, "x/com.acme.test.mzp"
			// becomes mappath + "/com/acme/test.mzp".
			pack = pack.replace('.','/');
			archiveName = mappath + "/"+ pack + ".mzp";
			map_name = "__PrimaryMap__.mcm";
		}
	
		if(archiveName != null)
		add_map_file(archiveName);
		// loader_glue is looked up through jscl and must implement RunClass; it is given js_main's
		// class name to start.
		Class avc = jscl.loadClass("loader_glue");
		RunClass rc = (RunClass) avc.newInstance();
		
		
		rc.start("com.valralia.JSInterp.js_main");
	}
	

    /**
     * argv[0] receives obarg before parsing. In debug step-into mode a fresh JSDebug console runs
     * the map, and the previous debugger is restored afterwards. Otherwise the map is parsed with
     * debug_mode off, and the flag is restored only on success. A failure prints a "250:" record
     * and throws IOException.
     */
    public static void runMap(String name,Object obarg) throws IOException
    {
        	argv.set(0,obarg); 
			if (debug_mode && dbg.stepIntoMode == true)		
				{
					// console starts up and waits for us.
					JSDebug olddbg = dbg;
					try {
						JSDebug jdbg = new JSDebug(name,true);
						dbg = jdbg;
						dbg.console();
						dbg = olddbg;
					} catch  (Exception eieee) {
						if (is_debug)
							eieee.printStackTrace(System.out);
						println("Error Running Map: " + eieee);				
					}
				}
				else 
				{
					boolean olddebugmode = debug_mode;
					debug_mode = false;
					try 
					{
					 	// interpret a stream 
						parseStream(open_map_file(name));
						debug_mode = olddebugmode;
					}			 
					catch (Exception eieee) {
						if (is_debug)
							eieee.printStackTrace(System.out);
						else println(eieee);
						System.out.print((char) 30);
								
						System.out.println("250: File Not found");
						throw new IOException("Map File not found");
					}					
				}
				
	}
	
	 /**
	  * Accepts only names ending in "Api". For "FooApi" it loads extlib/FooApi.mzp under
	  * motive.installpath, then instantiates class FooApi through jscl. Returns null when the name
	  * is rejected, the archive is missing, or anything fails.
	  */
	 public static Object installApi(String apiextensionname)
	 {
		Object obj = null;
		try {
		
			println("Installing new api extension");
			
	 		// check to see if the map name param conform to Api
			if ((apiextensionname != null) && (apiextensionname.endsWith("Api")))
			{
				// build the path
				StringBuffer install_name = new StringBuffer(20);
				install_name.append(System.getProperty("motive.installpath"));
				install_name.append(File.separator);
				install_name.append("extlib");
				install_name.append(File.separator);
				install_name.append(apiextensionname);
				install_name.append(".mzp");

				println("Installing Api: " + install_name.toString() + "...........");
		
				if (!new File(install_name.toString()).exists())
				{
					println("ApiExtension does not exist in extlib");
					return obj;
				}
				add_map_file(install_name.toString());
		 		obj = jscl.loadClass(apiextensionname).newInstance();
				return obj;	
			}
			else
			{
				println("Invalid apiextension name"); 
				return obj;
			}
		}
		catch (Exception e)
		{
			println("Api Extension installation Failed" + e);
			e.printStackTrace(System.out);
			return obj;	
		}
		
	 }
	

	/**
	 * One parser is created on first use and re-initialised for every later stream, so calls must
	 * not overlap. jscl is created here if main1 has not run. The whole unit is parsed before
	 * interpretation starts.
	 */
	public static void parseStream(InputStream fis) throws Exception  {
		if (parser == null)
			parser = new JSParser(fis);
		else
		 	parser.ReInit(fis);

		if (jscl == null)
		{
			init();
		}
		parser.CompilationUnit();
		if (is_visit )
		{
			visit_total += ((SimpleNode) parser.jjtree.rootNode()).count_subtree();	
		}
		if (is_debug)
		{
			println("visit total: " + visit_total);
			((SimpleNode) parser.jjtree.rootNode()).dump("  " );
			println("Interp Phase:");		
		}
        parser.jjtree.rootNode().interpret();
	}
	
	public static void errprintln(String s)
	{
		System.out.println(s);	
	}
	
	/**
	 * The map argument is only printed in debug mode; the fixed def_sapi_start script is what gets
	 * parsed.
	 */
	static void run_Default_sapi_start(String map) throws Exception
	{
		if (is_debug )
			println(map);
		byte bytes[] = def_sapi_start.getBytes();
		InputStream fis = new ByteArrayInputStream(bytes);			
		parseStream(fis);
	}
    
    JSDebug getCurrentDebugger()
    {
   		return dbg;
    }

	/**
	 * Reads standard input in chunks of up to 1024 bytes until a chunk does not end in a
	 * backslash. Returns null on end of input, or when a source file cannot be read.
	 */
	public static InputStream getNextIS()
	{
		
		byte b[] = new byte[1024];
		int readcount=1;
		boolean newlineread = false;
		ByteArrayOutputStream ba = new ByteArrayOutputStream();

		while (newlineread == false)
		{
		 	try {
		 		readcount = System.in.read(b);
		 	}
		 	catch (Exception e) 
		 	{
			 	println(e);
			 	break;
		 	}

            // if the result is -1 it's closed.
            if (readcount == -1)
            	return (InputStream) null;

	 		String newbryt = (new String(b,0,readcount)).trim();
	 		// this is to support statements spanning more than one line.
		 	if (readcount >2)
		 	{
			 	// Continuation: readcount walks back to the backslash, so it and everything after
			 	// it are dropped. "a = 1 \" plus newline is 8 bytes; this writes the first 6, "a =
			 	// 1 ".
			 	if (newbryt.endsWith("\\"))
			 	{
				 	// keep reading
				 	while (b[--readcount] != '\\');
				 	newlineread=false;
				 }
				 else
				 {
					 newlineread = true;
				 }
			}
			else
				newlineread = true;
			ba.write(b,0,readcount);
		}
		
		byte by[] = ba.toByteArray();
		InputStream fis = new ByteArrayInputStream(by);
			
		// a short "source <file>" line loads the statements from that file
		if (by.length  < 20)
		{
			String temp = new String(by);
			if (temp.indexOf("source ") != -1)
			{
			 	// Everything after the first seven characters is taken as the file name. "source
			 	// a.js" plus newline becomes "a.js" after trimming, and that file's whole contents
			 	// replace the typed line.
			 	String file = temp.substring(7);
				try {
					// re init the temp stream anyway
				 FileInputStream t = new  FileInputStream(file.trim());
				// load it from here
				ba.reset();
				int cnt=0;
				boolean done=false;
				while (!done)
				{
					cnt = t.read(b);
					if (cnt == -1)
					{
						done = true;
						break;
					}
					ba.write(b,0,cnt);
				}
				t.close();
				by = ba.toByteArray();
				fis = new ByteArrayInputStream(by);
				}
				catch (Exception e) {
			 		println(e);
					return (InputStream) null;
				}
	    	}
	  	}	
		try {
			if (ba != null)
				ba.close();
		}
		catch (Exception e) { } ;
 
        return fis;
    }



    public static void setMapName(String name)
    {
    	MainMap = name;	
    }

    public static String getMapName()
    {
    	return MainMap;	
    }



    /**
     * In -mcm mode the name is returned untouched; otherwise the archive is loaded and its package
     * name returned.
     */
    public static String VerifyMap(String file) throws IOException 
    {
		if (run_mcm) {
		return file;
		}
		return add_map_file(file);
    }
	
	/**
	 * Copies every entry of ohs into nh, overwriting keys nh already has.
	 */
	static void copyHash(Hashtable nh,Hashtable ohs)
	{
		Enumeration e = ohs.keys();
		String kn = null;
		while (e.hasMoreElements())
			{
			kn = (String) e.nextElement();
		 	nh.put(kn,ohs.get(kn));
		}
	}
	
	static void printUsage()
	{
		println("JSInterp. (c) Example Corp");
		println("-----------------------------------");
		println("-h a brief help message is displayed");
		println("-p: package path. specify packages you would like implicity scoped.");
		println("-S: use the Example Corp SecurityManager");
		println("-mcm run plain map files directly");
	}
	
	
	 /**
	  * Exit status is 0 on success and -1 on any exception; a missing file is reported on standard
	  * output, anything else on standard error.
	  */
	 public static void main(String args[]) 
	 {
		
		try { 
			main1(args); 
			}
		catch (FileNotFoundException fne) 
		{	
			System.out.println("Could not find the file "+fne);
			System.exit(-1);
		}
		catch(Exception e) 
		{
			System.err.println("Top Level Exception: " + e);
			e.printStackTrace(System.out);
			System.exit(-1);
		}
		System.exit(0);
	}

	/**
	 * Compiled maps in map_hash are matched by exact name first. Otherwise the name is opened from
	 * disk as given, then under mappath if that open fails. Without a mappath, the original
	 * exception is rethrown.
	 */
	static InputStream open_map_file(String map) throws FileNotFoundException
	{
		println("open_map_file: opening " + map);

		Enumeration e = map_hash.keys();
		Object oo = null;
		while (e.hasMoreElements())
		{
			oo = (Object) e.nextElement();
			String k = (String) oo;
			if (k.equals(map))
			{
				byte b[] = (byte[]) map_hash.get(k);
				ByteArrayInputStream st = new ByteArrayInputStream(b);
				return st;	
			}
		}
		// not there try to load from disk
		FileInputStream inp = null;
		try {
			inp = new FileInputStream(map);
		} 
		catch (FileNotFoundException ee) 
		{
			if(mappath == null) 
				throw ee;
			inp = new FileInputStream(mappath + File.separator +map);
		}
		catch (SecurityException e2)
		{
			if(mappath == null) 
				throw e2;
			inp = new FileInputStream(mappath + File.separator + map);
		}
	  return inp;
	}

	/**
	 * Parses def_sapi_stop_fail, the EndMapFailed script; the map argument is only printed in
	 * debug mode.
	 */
	static void run_Default_sapi_stop(String map) throws Exception
	{
		if (is_debug )
			println(map);
		byte bytes[] = def_sapi_stop_fail.getBytes();
		InputStream fis = new ByteArrayInputStream(bytes);			
		parseStream(fis);
	}
	
	/**
	 * Only the first call made while mapUUID is still null sets it; later calls are ignored.
	 */
	public static void setmapUUID(String s) 
	{
		if (mapUUID == null)
		{
			mapUUID = s;
		}
	}

	/**
	 * Same loader selection and construction as main1; parseStream calls this when jscl was never
	 * created.
	 */
	public static void 
	init() 
		throws Exception 
		{
		String jclass = null;
		if (System.getProperty("java.vendor").startsWith("Microsoft") )
		{
			jclass = "com.valralia.JSInterp.JSClassLoader";
		}
		else
		{
			jclass = "com.valralia.JSInterp.JDKClassLoader";
		}
	
		Class avc = Class.forName(jclass); 
		Class avclass[] = new Class[1];
		avclass[0] = Class.forName("java.lang.String");
	
		Constructor c = avc.getConstructor(avclass);
		Object obargs[] = new Object[1];
		obargs[0] = new String("loader_glue");
		jscl = (ClassLoader) c.newInstance(obargs);
	}
	
	public static  String getMapUUID() 
	{
		return mapUUID;
	}

	/**
	 * The statements become the body of a function named "tempfunc" plus the current milliseconds,
	 * followed by a call to it. Any failure exits the process with status 1.
	 */
	public static void eval(String map,Object arg)
		{
		argv.set(0,arg);
		boolean olddebugmode = debug_mode;
		debug_mode = false;
		try {
			// wrap the statements in a uniquely named function
			// and call it, so errors are reported against that function.
			StringBuffer sb = new StringBuffer();
			String rname = "tempfunc" + System.currentTimeMillis();
			sb.append("function " + rname + " () \n{ \n");
			sb.append(map);
			sb.append("\n} \n" + rname + "(); ");
			println("Calling eval " + sb.toString());
			if (is_debug)
				println("Calling eval " + sb.toString());
					
			InputStream fis = new ByteArrayInputStream(sb.toString().getBytes());
			parseStream(fis);
			debug_mode = olddebugmode;
		}
		catch (Exception e)
		{
			if (is_debug)
				e.printStackTrace(System.out);
			else
				println(e);
			System.exit(1);
		}  
		}

	/**
	 * Decodes in place in the string's own bytes; outx never passes inx, so no byte is overwritten
	 * before it is read. "a%20b+c" becomes "a b c". A '%' with fewer than two bytes after it is
	 * copied literally, and non-hex digits throw NumberFormatException.
	 */
	public static String DecodeUrlEncoded(String in)
	{
		// The legal char's are single byte.
		byte b[] = in.getBytes();
		int inx = 0;
		int outx = 0;
		while (inx < b.length)
		{
			if ((b[inx] != (byte) '%')  || ((inx+2) >= b.length)) 
				if (b[inx] != (byte) '+')
				{
					if (!(outx == inx))
						b[outx] = b[inx];
				}
				else
					b[outx] = (byte) ' ';
			else
			{
				String n = new String(b,inx+1,2);
				int sign = Integer.parseInt(n,16);
				b[outx] = (byte) sign;
				inx = inx + 2;
			}
			inx++; 
			outx++;
		}
		in = new String(b,0,outx);
		return in;
	  }
	  


	public static String get_sapi_start_failure()
	{	
		return sapi_start_failure;
	}

	public static String get_sapi_stop_failure()
	{
		return sapi_stop_failure;
	}


}
