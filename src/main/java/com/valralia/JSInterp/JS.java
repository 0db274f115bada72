package com.valralia.JSInterp;

import com.valralia.util.StringUtils;
import com.valralia.util.UTF8InputStreamReader;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

/**
 * JS: Main class for JavaScript interpreter.
 * <p>
 * Provides methods for launching interpreters, loading map
 * archives, and basic interaction with the operating environment (e.g. println).
 */
public class JS
{
  static JSParser parser = null;
  static JSDebug dbg = null;

  static String MainMap = "";


  public static PrintWriter stdout = null;
  public static PrintWriter stderr = null;
  private static Stack mapCallStack = null;
    private static IEngine engine = null;
    private static IScriptErrorListener scriptErrorListener = null;
    private static IMethodCheckListener methodCheckListener = null;

    public static synchronized void setEngine(IEngine e)
    {
        engine = e;
    }

    public static synchronized void setScriptErrorListener(IScriptErrorListener scriptErrorListener)
    {
        JS.scriptErrorListener = scriptErrorListener;
    }

    public static synchronized void setMethodCheckListener(IMethodCheckListener methodCheckListener)
    {
        JS.methodCheckListener = methodCheckListener;
    }

    static void sendScriptError(String map,
                                    int line,
                                    String errddata)
    {
        if (scriptErrorListener != null)
            scriptErrorListener.scriptError(map, line, errddata);
    }

    static void dispatchCheck(Class c, String name, Class pclasses [],
        String mapname, int line_num) throws MethodCheckException
    {
        if (methodCheckListener != null)
            methodCheckListener.dispatchCheck(c, name, pclasses, mapname, line_num);
    }

    /**
     * Shutdown order is: stop script, then engine, then JVM exit. Any throwable from the stop
     * script is swallowed so the engine is still stopped and the exit code is still honoured.
     */
    static synchronized void exit(int code)
    {
        System.out.println("DE exiting through JS.exit()");

        // Any non-zero code selects the failure variant of the stop script.
        boolean failed = (code != 0);

        try
        {
            run_sapi_stop("exit - using sapi_stop", failed);
        }
        catch (Throwable t)
        {}

        if (engine != null)
            engine.StopEngine();

        System.out.println("JS.exit() done");
        System.exit(code);
    }

  static boolean is_debug=false;
  static boolean is_visit=false;
  static boolean use_security=false;
  static boolean use_simple_api=false;
  static boolean run_mcm=false;
  static boolean audit_map=false;
  static boolean debug_mode=false;
  static String mappath=null;
  static String maproot=null;
  static String defobj=null;
  static String map_name=null;
  static String archiveName = null;
  static String mapnamenopath=null;
  final static String def_sapi_start = "mapi = com.valralia.api.MapApi.Create();\n mapi.BeginMap(com.valralia.JSInterp.JS.argv[0],com.valralia.JSInterp.JS.argv[1]);\n";
  final static String def_sapi_stop = "mapi.EndMap();\n";
  final static String def_sapi_stop_fail = "mapi.EndMapFailed();\n";
  static boolean sstart_verify = true;
  static boolean sstop_verify = true;

  static boolean sapi_start_complete = false;
  static boolean sapi_stop_complete = false;
  static String sapi_start_path = null;
  static String sapi_stop_path = null;

  static String sapi_start_failure = null;
  static String sapi_stop_failure = null;

  static int visit_total  = -1;
  static int visit_count = 0;
  static int last_pctdone = 0;

  /**
   * The map arguments.
   */
  public static Array argv = new Array();

  /**
   * The return code.
   */
  public static String rval=null;
  static Vector importedPackages = new Vector();

  /**
   * The ClassLoader used by js.<br>
   * On Microsoft JVMs - this is the JSClassLoader.<br>
   * In JDK1.1 - this is the JDKClassLoader.<br>
   * In JDK1.2 and later 1.x versions - this is the JDK12ClassLoader.
   *
   * @see com.valralia.JSInterp.JSClassLoader
   * @see com.valralia.JSInterp.JDK12ClassLoader
   */
  public static ClassLoader jscl; // global class loader
  static Hashtable map_hash = new Hashtable();
  static Hashtable file_hash = new Hashtable();
  static String mapUUID = null;
  static String thispackname = "";

  /**
   * Sets the Default Object.
   * @param _defobj The default object name.
   */
  public static void setDefaultObject(String _defobj)
  {
    defobj = _defobj;
  }


  /**
   * Sets the name of the main map being executed (executed stand alone, or used as a package for another map).
   *
   * @param name Name of map.
   */
  public static void setMapName(String name)
  {
    // Only the first name set is kept; later maps loaded as packages cannot replace the main map
    // name.
    if (MainMap.length() == 0)
    {
      MainMap = name;
    }
  }


  /**
   * Gets the name of the main map being executed (executed stand alone, or used as a package for another map).
   *
   * @return Name of map.
   */
  public static String getMapName()
  {
    return MainMap;
  }


  /**
   * Initialize the JS package.
   * Sets up the appropriate class loader as specified by the
   * JVM level and java.vendor.  For Microsoft JVMs, a special
   * class loader is used.
   *
   * @exception ClassNotFoundException Cannot locate JSClassLoader or JDK12ClassLoader class.
   * @see com.valralia.JSInterp.JSClassLoader
   * @see com.valralia.JSInterp.JDK12ClassLoader
   */
  public static void init()
    throws NoSuchMethodException, ClassNotFoundException,
    InstantiationException, IllegalAccessException,
    InvocationTargetException
  {
    mapCallStack = new Stack();

    String ver = System.getProperty("java.version");
    Class cl = null;

    String CLClassName = null;

    String vendor = System.getProperty("java.vendor");
    // Microsoft JVMs are checked first, so they get JSClassLoader whatever the version string
    // says. Versions starting "1.1" get JDKClassLoader, other "1.x" get JDK12ClassLoader, and any
    // non-"1" version falls back to JDKClassLoader. A missing java.vendor property throws a
    // NullPointerException here.
    if (vendor.startsWith("Microsoft"))
    {
      //special interpreter
      CLClassName = "com.valralia.JSInterp.JSClassLoader";
    }
    else
      if (ver != null && ver.startsWith("1"))
    {
      if (ver.startsWith("1.1"))
      {
        CLClassName = "com.valralia.JSInterp.JDKClassLoader";
      }
      else
      {
        CLClassName = "com.valralia.JSInterp.JDK12ClassLoader";
      }
    }
    else
    {
      CLClassName = "com.valralia.JSInterp.JDKClassLoader";
    }


    cl = Class.forName(CLClassName);
    if (cl == null)
    {
      JSLog.log.println("Fatal error. Cannot load class loader " + CLClassName);
      return;
    }
    Class pclasses[] = new Class[1];

    pclasses[0] = Class.class;

    Constructor con = cl.getConstructor(pclasses);
    Object cparams[] = new Object[1];

    // The chosen loader is built through its single-argument Class constructor, passed the
    // loader_glue class.
    cparams[0] = Class.forName("loader_glue");

    jscl = (ClassLoader) con.newInstance(cparams);
    System.out.println("Using classloader : " + CLClassName);
  }

  /**
   * Returns any failure encountered while running the sapi_start map.
   */
  public static String get_sapi_start_failure()
  {
    return sapi_start_failure;
  }


  /**
   * Returns any failure encountered while running the sapi_stop map.
   */
  public static String get_sapi_stop_failure()
  {
    return sapi_stop_failure;
  }


  /**
   * Returns the name under which the sapi_start map was loaded.
   * This can be null.
   */
  public static String get_sapi_start_file()
  {
    return sapi_start_path;
  }


  /**
   * Returns the name under which the sapi_stop map was loaded.
   * This can be null.
   */
  public static String get_sapi_stop_file()
  {
    return sapi_stop_path;
  }


  /**
   * Sets the map UUID, used for tracking purposes.
   * @param uuid The UUID.
   */
  public static void setmapUUID(String uuid)
  {
    // Only the first UUID is kept, so the main map's UUID survives nested map runs.
    if (mapUUID == null)
    {
      mapUUID = uuid;
    }
  }


  /**
   * Returns the UUID of the 'Main' executing map.
   */
  public static String getMapUUID()
  {
    return mapUUID;
  }


  JSDebug getCurrentDebugger()
  {
    return dbg;
  }


  /**
   * Writes a line to the shared output stream, without the status prefix.
   * @param str Print this string to the stream.
   */
  public static void errprintln(String str)
  {
    if (stdout != null)
      stdout.println(str);
    else
      System.out.println(str);
  }


  /**
   * Writes Information to the shared stdout stream.
   * @param str Print this string to the stream.
   */
  public static void println(String str)
  {
    if (stdout != null)
    {
      // Status lines start with the 0x1e record-separator character and a "500: " code, so a
      // reader of the stream can split messages; errprintln writes without either.
      stdout.print((char)0x1e);
      stdout.println("500: " + str);
    }
    else
    {
      System.out.print((char)0x1e);
      System.out.println("500: " + str);
    }
  }


  /**
   * Dumps an Exception object to the std stream.
   * @param e Exception object.
   */
  public static void println(Exception e)
  {
    println(e.toString());
  }


  private static InputStream getPrimaryMap(String archive)
  {
    JSLog.log.println("getPrimaryMap() : " + archive);

    InputStream ret_stream = null;
    try
    {
        zunpack u = new zunpack(archive);
        u.unpack(false);
        ret_stream = u.get_inputstream("__PrimaryMap__.mcm");
    }
    catch (IOException e)
    {
      println("Error: " + archive + " is not a valid mzp file");
      return null;
    }
    return ret_stream;
  }


  static InputStream open_map_file(String name)
    throws FileNotFoundException
  {
    JSLog.log.println("open_map_file: open " + name);

    File f = null;

    // look for the map in the hashtable first.
    Enumeration en = map_hash.keys();

    while (en.hasMoreElements() == true)
    {
      String map_element = (String)en.nextElement();

      if (map_element.equals(name) == true)
      {
        JSLog.log.println("open_map_file: " + name + " is already loaded");

        byte [] bte = (byte[]) map_hash.get(map_element);
        InputStream is = new ByteArrayInputStream(bte);
        return is;
      }
    }

    try
    {
        // now try the loose .mcm file
        String mcm_file = locateMapSource(name, ".mcm");
        if (mcm_file != null)
        {
            f = new File(mcm_file);
            JSLog.log.println("open_map_file: file " + name);
            return new java.io.FileInputStream(f);
        }
        String mzp_file = locateMapSource(name, ".mzp");
        if (mzp_file != null)
        {
            f = new File(mzp_file);
            JSLog.log.println("open_map_file: file " + name);

            return getPrimaryMap(f.getAbsolutePath());
        }
        throw new FileNotFoundException(name);
    }
    catch(java.lang.SecurityException E)
    {
        JSLog.log.println("Security error reading map " + name);

        if (mappath != null)
        {
          return new FileInputStream(mappath + File.separator + name);
        }
        else
          if (maproot != null)
        {
          return new FileInputStream(maproot + File.separator + name);
        }
        else
        {
          throw E;
        }
    }
  }


  /* ===================================================================== */

  /**
   * Main entry for the JSInterp.
   * Manages startup of the interpreter.
   * @param args Command line arguments
   */
  public static void main(String args[])
  {
    try
    {
      main1(args);
    }
    catch(FileNotFoundException E)
    {
      JSLog.log.println("Could not find the file " + E);
      exit(-1);
    }
    catch (Exception e)
    {
      System.err.println("Top Level Exception: " + e);
      JSLog.printStackTrace(e);
      exit(-1);
    }
    exit(0);
  }


  /**
   * The main method responsible for setup, loading of maps, and launching the interpreter.
   *
   * @param args Command line arguments
   *
   */
  public static void main1( String args[] )
    throws ClassNotFoundException, InstantiationException,
           IllegalAccessException,
           IOException, NoSuchMethodException,
           java.lang.reflect.InvocationTargetException
  {
    importedPackages.addElement("java.lang");
    importedPackages.addElement("com.valralia.util");

    int i = 0;
    for (; i < args.length; i++)
    {
      // Option parsing stops at the first argument that does not start with '-'; that argument and
      // all later ones become argv[1..]. An empty argument makes charAt(0) throw.
      if (args[i].charAt(0) == '-')
      {
        if (args[i].equals("-d"))
          is_debug = true;

        if (args[i].equals("-redirect"))
        {
          FileOutputStream fos = null;
          PrintStream ps = null;
          try
          {
            // -redirect writes status.out into the directory given by the last command-line
            // argument, regardless of where the option appears.
            fos = new FileOutputStream(args[(args.length - 1)] + "/status.out");
            ps = new PrintStream(fos, true);
            stdout = new PrintWriter(new BufferedWriter(new OutputStreamWriter(fos, "UTF8")), true);
            stderr = stdout;
            System.setOut(ps);
            System.setErr(ps);
          }
          catch(IOException e)
          {
            System.err.println("failed to open status.out");

            stdout = new PrintWriter(System.out, true);
            stderr = new PrintWriter(System.err, true);
          }
        }
        else
          if (args[i].equals("-visit"))
        {
          is_visit = true;
        }
        else
          if (args[i].equals("-mp"))
        {
          // Options that take a value consume the next argument; one given last throws
          // ArrayIndexOutOfBoundsException.
          archiveName = args[++i];
          archiveName = archiveName.replace('\\', '/');

          String fullpath = locateMapSource(archiveName, ".mzp");

          File archiveFile = (fullpath != null) ? new File(fullpath) : null;
          if (archiveFile == null || !archiveFile.exists())
          {
            throw new IOException("Archive " + archiveName + " does not exist");
          }

          // mappath is the text before the last '/' in the archive name, "." for a name with no '/'.
          mappath = (archiveName.lastIndexOf("/") != -1) ? archiveName.substring(0, archiveName.lastIndexOf("/")) : ".";
          map_name = "__PrimaryMap__.mcm"; //default value
          println("Parent dir is: " + mappath);
          println("Map Name is " + archiveFile.getName());
        }
        else
          if (args[i].equals("-sapi"))
        {
          use_simple_api = true;
        }
        else
          if (args[i].equals("-defobj"))
        {
          defobj = args[++i];
        }
        else
          if (args[i].equals("-S"))
        {
          use_security = true;
        }
        else
          if (args[i].equals("-safail"))
        {
          sstart_verify = false;
        }
        else
          if (args[i].equals("-sofail"))
        {
          sstop_verify = false;
        }
        else
          if(args[i].equals("-sa"))
        {
          sapi_start_path = args[++i];
          // A -sa or -so path that does not exist as given is kept unchanged and resolved later by
          // open_map_file; one that exists but fails to load is cleared so the builtin script
          // runs.
          if (new File(sapi_start_path).exists())
          {
            try
            {
                 // add map checks to see if it a map archive
                sapi_start_path = add_map_file(sapi_start_path);
            }
            catch (Throwable e)
            {
              JSLog.log.println("sapi_start archive '" + sapi_start_path + "' is invalid..  continuing");
              JSLog.printStackTrace(e);
              sapi_start_path = null;
            }
          }
        }
        else
          if(args[i].equals("-so"))
        {
           // add map checks to see if it a map archive
          sapi_stop_path = args[++i];
          if (new File(sapi_stop_path).exists())
          {
            try
            {
              sapi_stop_path = add_map_file(sapi_stop_path);
            }
            catch (Throwable e)
            {
              JSLog.log.println("sapi_stop archive '" + sapi_stop_path + "' is invalid. continuing");
              JSLog.printStackTrace(e);
              sapi_stop_path = null;
            }
          }
        }
        else
          if (args[i].equals("-p"))
        {
          importedPackages.addElement(args[++i]);
        }
        else
          if (args[i].equals("-mcm"))
        {
          run_mcm = true;
        }
        else
          if (args[i].equals("-debug"))
        {
          debug_mode = true;
        }
        else
          if (args[i].equals("-h"))
        {
          printUsage();
          exit(0);
        }
        else
          if (args[i].equals("-maproot"))
        {
          maproot = args[++i];
          JSLog.log.println("map root is: " + maproot);
        }
      }
      else
      {
        break;
      }
    }

    // When -redirect was not given, stdout and stderr share one UTF-8 writer on System.out.
    if (stdout == null)
    {
      try
      {
        OutputStreamWriter osw = new OutputStreamWriter(System.out, "UTF8");
        stdout = new PrintWriter(new BufferedWriter(osw), true);
        stderr = stdout;
      }
      catch (Exception e)
      {
        System.err.println("Error setting stdout/stderr : " + e);
        stdout = new PrintWriter(System.out, true);
        stderr = new PrintWriter(System.err, true);
      }
    }

    // argv is implicitly initialized!.
    int argv_cnt = 1;

    // argv[1..] holds the non-option arguments in order, and argv[0] is the map name. For example,
    // "-mp a/b.mzp x y" gives argv = [__PrimaryMap__.mcm, x, y].
    for (int j = i; j < args.length; j++)
    {
      argv.set(argv_cnt++, args[j]);
    }

    argv.set(0, map_name);

    if (is_debug)
    {
      argv.print();
    }
    // print the arguments
    if (is_debug)
    {
      for (int j = 0; j < args.length; ++j)
      {
        println("arg: " + args[j]);
      }
    }

    // initialize the class loader system.
    init();

    if (run_mcm)
    {
      // map_name comes from filename; without -mp it stays null and js_main reads commands.
      map_name = (archiveName != null) ? (new File(archiveName)).getName() : null;

      js_main jsm = new js_main();
      jsm.run();
    }
    else
    {
      // When the archive name is not a literal path, it is rebuilt as mappath plus the dotted
      // package name turned into directories; for example "pkg/a.b.mzp" becomes mappath +
      // "/a/b.mzp". A name without ".mzp" is kept: add_map_file locates it as -mp did.
      if (archiveName != null && archiveName.endsWith(".mzp") && new File(archiveName).exists() == false)
      {
        String pkgname = archiveName.substring(archiveName.lastIndexOf("/") + 1,
            archiveName.lastIndexOf(".mzp")).replace('.', '/');

        archiveName = mappath + "/" + pkgname + ".mzp";

        map_name = "__PrimaryMap__.mcm";
      }
       // First thing - load up the primary map!
        if (archiveName != null)
        {
         add_map_file(archiveName);
        }
        // The primary archive must be registered before loader_glue is loaded through jscl, so
        // that js_main resolves its classes from it.
        RunClass cl = (RunClass)jscl.loadClass("loader_glue").newInstance();

        cl.start("com.valralia.JSInterp.js_main");
    }
  }

    /**
    * Locates source file for a mcm or mzp file.
    *
    * @param fileName The source file name to locate
    *
    * @param fileExt  The file extension - must be either .mcm or .mzp
    *
    * If fileName is in the form of foo.bar and fileExt is .mzp then we try
    * a. foo.bar.mzp
    * b. foo\bar.mzp
    * c. path\foo.bar.mzp
    * d. path\foo\bar.mzp
    * e. maproot\foo.bar.mzp
    * f. maproot\foo\bar.mzp
    * g. maproot\foo\bar.mzp (with mappath removed, if mappath is part of foo.bar)
    * h: path\foo.bar.mzp and path\foo\bar.mzp (path trimmed after a 'maps/wt' section)
    */
    static String locateMapSource(String fileName, String fileExt)
    {
        String local_mappath = "";
        String local_maproot = "";

        if (mappath != null)
            local_mappath = mappath.replace('\\', '/');
        if (maproot != null)
            local_maproot = maproot.replace('\\', '/');


        if (fileName == null)
            return null;

        String fileBase = fileName;
        // The extension match ignores case, but the extension appended afterwards is fileExt as
        // given.
        if (fileName.toLowerCase().endsWith(fileExt))
            fileBase = fileName.substring(0, fileName.length() - fileExt.length());

        File trial1 = new File(fileBase + fileExt);
        if (trial1.exists())
            return trial1.getPath();

        int name_start = fileBase.lastIndexOf('/') + 1;
        File trial2 = new File(fileBase.substring(0, name_start) + fileBase.substring(name_start).replace('.', '/') + fileExt);
        if (trial2.exists())
            return trial2.getPath();

        File trial3 = new File(local_mappath + "/" + fileBase + fileExt);
        if (trial3.exists())
            return trial3.getPath();

        File trial4 = new File(local_mappath + "/" + fileBase.replace('.', '/') + fileExt);
        if (trial4.exists())
            return trial4.getPath();

        File trial5 = new File(local_maproot + "/" + fileBase + fileExt);
        if (trial5.exists())
            return trial5.getPath();

        File trial6 = new File(local_maproot + "/" + fileBase.replace('.', '/') + fileExt);
        if (trial6.exists())
            return trial6.getPath();

        // if mappath is part of filename, merge it with maproot

        if (fileBase.startsWith(local_mappath))
        {
            String in_mappath = fileBase.substring(local_mappath.length());
            File trial7 = new File(local_maproot + "/" + in_mappath.replace('.', '/') + fileExt);
            if (trial7.exists())
                return trial7.getPath();
        }

        // if mappath contains maps/wt, then trim after wt + 2 more levels and use that as the mappath
        String [] path_parts = StringUtils.tokenize(local_mappath, "/");

        int wt_end_index = 0;
        // The last "maps/wt" pair with at least two more components after it wins. The short path
        // keeps up to index i+3, so "r/maps/wt/a/b/c" is trimmed to "r/maps/wt/a/b".
        for (int i = 0; i < path_parts.length - 1; i++)
        {
            if (path_parts[i].equals("maps") && path_parts[i + 1].equals("wt") && path_parts.length > (i + 3))
                wt_end_index = i + 3;
        }

        if (wt_end_index > 0)
        {
            StringBuffer shortpath_buf = new StringBuffer();

            for (int i = 0; i <= wt_end_index && i < path_parts.length; i++)
            {
                if (i > 0)
                    shortpath_buf.append("/");
                shortpath_buf.append(path_parts[i]);
            }
            String shortpath = shortpath_buf.toString();

            File trial8 = new File(shortpath + "/" + fileBase + fileExt);
            if (trial8.exists())
                return trial8.getPath();

            File trial9 = new File(shortpath + "/" + fileBase.replace('.', '/') + fileExt);
            if (trial9.exists())
                return trial9.getPath();
            }


        // else return null
        JSLog.log.println(fileName + " not found");
        JSLog.log.println("Used mapPath = " + local_mappath);
        JSLog.log.println("Used mapRoot = " + local_maproot);
        return null;
    }

  static String add_map_file(String archive)
    throws IOException
  {
    JSLog.log.println("Adding map " + archive);

    String fileName = locateMapSource(archive, ".mzp");
    if (fileName == null)
    {
        JSLog.log.println("FAILED to load map file " + archive + " : could not locate map archive");
        throw new FileNotFoundException(archive);
    }
    archive = fileName;

    JSLog.log.println("Found map archive at path " + archive);

    zunpack u = null;
    try
    {
      u = new zunpack(archive);
      u.unpack(false);
    }
    catch (IOException e)
    {
      println("Error: " + archive + " is not a valid map archive");
      throw e;
    }

    Hashtable htbl = u.get_maps();

    Enumeration en = htbl.keys();

    while (en.hasMoreElements() == true)
    {
      String entry = (String)en.nextElement();
      String map_ele = entry;

      // The archive's primary map is stored under the package name rather than __PrimaryMap__.mcm,
      // and the placeholder map_name is replaced with that name.
      if (entry.equals("__PrimaryMap__.mcm") == true)
      {
        JSLog.log.println("Inserting package name " + u.getPackageName() + " as primary map");

        map_ele = u.getPackageName();
        thispackname = map_ele;
        if (map_name != null)
        {
          if (map_name.equals("__PrimaryMap__.mcm"))
            map_name = map_ele;
        }
        JSLog.log.println("map_name is " + map_name);
      }

      Object content = htbl.get(entry);

      map_hash.put(map_ele, content);
    }

    if (jscl != null)
    {
        ((IMapArchiveLoader)jscl).addArchive(u);
    }
    // File attachments from every loaded archive are merged into one table; a later archive
    // overwrites earlier entries with the same file-id.
    copyHash(file_hash, (Hashtable)u.get_files().clone());

    // Loading dependencies recurses and overwrites thispackname, so the top-level package name is
    // saved here and restored afterwards. There is no check for already-loaded archives, so a
    // dependency cycle recurses without end.
    String toppackname = thispackname;
    JSLog.log.println("add_map_file(" + archive + "): thispackname = " + thispackname);
    for (Enumeration e = u.get_depends(); e.hasMoreElements();)
    {
      String dep = (String)e.nextElement();
      JSLog.log.println("Map depends on: " + dep);
      if (mappath != null)
      {
        // A dependency is looked up under mappath first, then by name alone.
        try
        {
          add_map_file(mappath + "/" + dep + ".mzp");
        }
        catch (FileNotFoundException e1)
        {
          add_map_file(dep + ".mzp");
        }
      }
      else
      {
        add_map_file(dep + ".mzp");
      }
    }
    u.close();
    JSLog.log.println("add_map_file(" + archive + "): thispackname = " + thispackname + ", toppackname = " + toppackname);
    thispackname = toppackname;
    return thispackname;
  }


  /**
   * The main JS parsing method.
   * Parses and runs a stream of JavaScript code.
   * This method will block until the parsed code completes - or if a parse error.
   *
   * @param aStream An InputStream containing JavaScript source.
   * @exception Exception Cannot run JavaScript stream.
   */
  public static void parseStream(InputStream aStream)
    throws Exception
  {
    JSLog.log.println("Initialize JavaScript parser");
    // The parser is a single static instance and is re-initialised for each stream, so parseStream
    // must not run concurrently.
    if (parser == null)
    {
        parser = new JSParser(new ReaderCharStream(new UTF8InputStreamReader(aStream)));
    }
    else
    {
        JSParser.ReInit(new ReaderCharStream(new UTF8InputStreamReader(aStream)));
    }

    if (jscl == null)
    {
        JSLog.log.println("Initialize JavaScript classloader");
        init();
    }

    JSLog.log.println("Parse JavaScript");
    JSParser.CompilationUnit();

    if (is_visit)
    {
      // visit_total starts at -1, so after the first stream it is one less than the node count.
      visit_total += ((SimpleNode)JSParser.jjtree.rootNode()).count_subtree();
    }

    if (is_debug)
    {
      println("visit total: " + visit_total);
      ((SimpleNode)JSParser.jjtree.rootNode()).dump("  ");
    }

    JSLog.log.println("Interpret JavaScript");
    
    // A parse or interpretation failure pops the map call stack before rethrowing, so every
    // recordMapStart paired with parseStream is balanced on both the normal and the error path.
    try
    {
        JSParser.jjtree.rootNode().interpret();
    }
    catch (InterpException ax)
    {
        // Report the error and the line number;  also, use the
        // most recent map on the stack (not necessarily the map
        // corresponding to the most recent exception).

        sendScriptError((String) mapCallStack.peek(), ax.line_num, ax.message);
        // Makes sure that the stack is managed properly even when
        // an exception is thrown.
        recordMapStop();
        throw ax;
    }
    JSLog.log.println("Completed JavaScript");

    recordMapStop();
  }


  public static InputStream getNextIS()
  {
    byte [] buf = new byte[1024];

    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    for (boolean next_line = true; next_line == true;)
    {

      next_line = false;
      try
      {
        int len_read = System.in.read(buf);
        if (len_read == -1)
          return null;

        String lineString = new String(buf, 0, len_read).trim();

        // A trailing backslash continues input with the next read, and the backslash is dropped
        // with what follows it (whitespace only): len_read goes back to the backslash's byte.
        if ((len_read > 2) && (lineString.endsWith("\\") == true))
        {
          next_line = true;
          while (buf[--len_read] != '\\');
        }
        baos.write(buf, 0, len_read);
      }
      catch(Exception e)
      {
        println(e);
        break;
      }
    }

    /*
     * This is a sanity check when we have a line like source "foo.mcm"
     * Especially useful in -mcm mode.
     */

    byte [] strdata = baos.toByteArray();
    InputStream ret_stream = null;
    // Short input of the form `source "file"` is replaced by the contents of the named file. The
    // text after the first seven characters is used as the path, so the keyword must come first.
    if (strdata.length < 20)
    {
      String entry = new String(strdata);
      if (entry.indexOf("source ") != -1)
      {
        String file_name = entry.substring(7);

        try
        {
          FileInputStream fis = new FileInputStream(file_name.trim());
          baos.reset();
          int l;

          while ((l = fis.read(buf)) != -1)
          {
            baos.write(buf, 0, l);
          }
          fis.close();
          strdata = baos.toByteArray();
        }
        catch (Exception e)
        {
          println(e);
          strdata = new byte[0];
        }
      }
    }
    ret_stream = new ByteArrayInputStream(strdata);
    try
    {
      baos.close();
    }
    catch (Exception e)
    {
      // NO OP
    }
    return ret_stream;
  }


  /**
   * Verify a map.
   * This is used prior to calling {@link #runMap(String, Object) runMap} to dynamically
   *  verify that the map can be loaded.
   *
   * @param src_str Either the path to the map file, or a source archive to examine..
   *
   * @return String The map name as given (for .mcm files), otherwise the package name of the loaded archive.
   *
   * @exception IOException Thrown if the src_str is not a proper .mzp file
   */
  public static String VerifyMap(String src_str)
    throws IOException
  {
    if (run_mcm == true)
    {
      return src_str;
    }
    else
    {
      return add_map_file(src_str);
    }
  }


  /**
   * Extract a file from a source location.
   * Extract the file using the file-id specified from the source file/archive,
   *  into the destination pathname location.
   *
   * @param sSource  unique file-id of the source file in the archive.
   * @param sDestination  destination pathname where the archived file will be stored.
   *
   * @return boolean
   *         true - file was extracted
   *
   * @exception java.io.IOException if the sSource specified file-id is not valid.
   */
  public static boolean extractFile(String sSource, String sDestination)
    throws IOException
  {
    try
    {
      // file_hash maps each file-id to the path of the archive that holds it; the archive is
      // reopened for every extraction.
      String ret_fileName = (String)file_hash.get(sSource);
      if (ret_fileName == null)
      {
        throw new FileNotFoundException("File was not found");
      }
      zunpack u = new zunpack((new File(ret_fileName)).getPath());

      u.extractfile(sSource, sDestination);
      u.close();
      return true;
    }
    catch (FileNotFoundException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      println(e);
      JSLog.printStackTrace(e);
      throw new IOException("Failed to Extract File from Archive");
    }
  }


  /**
   * List the file attachments of the primary archive file.
   * This method is used to list the attached files in an archive.
   * @return Enumeration of Strings containing the unique file-ids of the files
   *  stored in the MZP archive.
   */
  public static Enumeration listFileAttachments()
  {
    if (file_hash != null)
    {
      return file_hash.keys();
    }
    return null;
  }


  /**
   * Extract a file from a source location.
   * Extract the file using the file-id specified from the source file/archive.
   *
   * @param file_id  unique file-id of the source file in the archive.
   * @return InputStream containing the contents of the physical file - useful for reading the contents of the archived file.
   *
   * @exception java.io.IOException if the file_id specified is not valid.
   */
  public static InputStream extractFile(String file_id)
    throws IOException
  {
    try
    {
      String ret_fileName = (String)file_hash.get(file_id);
      if (ret_fileName == null)
      {
        throw new FileNotFoundException("File was not found");
      }
      zunpack u = new zunpack((new File(ret_fileName)).getPath());

      byte[] file_data = u.unzip_file_bytes(file_id);
      u.close();
      ByteArrayInputStream bais = new ByteArrayInputStream(file_data);
      return bais;
    }
    catch (FileNotFoundException e)
    {
      throw e;
    }
    catch (IOException e)
    {
      JSLog.printStackTrace(e);
      throw e;
    }
    catch (Exception e)
    {
      println(e);
      JSLog.printStackTrace(e);
      throw new IOException("Failed to Extract File from Archive");
    }
  }


  /**
   * Builtin method - eval
   * Parses and interprets the expression specified by '_expr'.
   *
   * @param _expr The JavaScript expression to interpret.
   *
   * @param argObject - stored as argv[0], see {@link #argv argv}
   */
  public static void eval(String _expr, Object argObject)
  {
    argv.set(0, argObject); // argObject
    // As in runMap, debug_mode is restored only when parseStream returns normally.
    boolean d_mode = debug_mode;

    debug_mode = false;
    try
    {
      println("Calling eval " + _expr);
      InputStream is = new ByteArrayInputStream(_expr.getBytes());
      recordMapStart("eval fragment");
      parseStream(is);
      debug_mode = d_mode;
    }
    catch (Exception e)
    {
      JSLog.printStackTrace(e);
      println(e);
      println("Exiting Javascript eval()");

      // Need to clear out, since we abort the map, and hence won't
      // be able to remove the entry in parseStream (which already did for an InterpException).
      if (!(e instanceof InterpException))
        recordMapStop();
      // The stack is peeked only after recordMapStop has popped the eval fragment, so the error is
      // attributed to the map that called eval; if eval was the only entry, peek throws
      // EmptyStackException.
      sendScriptError((String) mapCallStack.peek(), -1, "'eval(" + _expr + ")' : " + e.toString());
      exit(-1);
    }
  }


  /**
   * Builtin method - runMap
   * Runs the map specified by 'argm', passing 'argObject' as argv[0].
   * This method will block until the specified map completes.
   *
   * @param argm The JavaScript map to run.
   * @param argObject The object passed to the map as argv[0], see {@link #argv argv}.
   */
  public static void runMap(String argm, Object argObject) throws IOException
  {
    // The map is pushed before the debugger or parser runs; parseStream pops it, but the debugger
    // branch and the open_map_file failure path never pop it, leaving the entry on the stack.
    recordMapStart(argm);
    argv.set(0, argObject);
    // dbg is only dereferenced when debug_mode is true, so a debugger must already be installed
    // before debug_mode is set.
    if (debug_mode && dbg.stepIntoMode)
    {
      JSDebug old_dbg = dbg;

      try
      {
        JSDebug _dbg = new JSDebug(argm, true);
        dbg = _dbg;
        dbg.console();
        dbg = old_dbg;
      }
      catch(Exception e)
      {
          if (is_debug)
              JSLog.printStackTrace(e);
          println("Error Running Map: " + e);
      }
    }
    else
    {
      // Debug mode is turned off while the nested map runs and restored only after a successful
      // parse; on any exception it stays false.
      boolean d_mode = debug_mode;
      debug_mode = false;
      InputStream tmpIS = null;
      try
      {
        JSLog.log.println("Begin runMap " + argm);

        tmpIS = open_map_file(argm);
        if (tmpIS == null)
        {
          throw new FileNotFoundException(argm);
        }
        parseStream(tmpIS);
        debug_mode = d_mode;
        JSLog.log.println("End runMap " + argm);
      }
      catch (InterpException ies)
      {
        JSLog.log.println(ies); // just print the exception
        JSLog.log.println("Map Call Stack:"); // and the map call stack

        // What kind of secondary exception do we thrown now?
        throw new IOException("Error executing map " + argm);
      }
      catch (Exception e)
      {
        JSLog.printStackTrace(e);
        stdout.print((char)0x1e);
        stdout.println("250: File Not found");

        throw new IOException("Map File not found");
      }
      finally
      {
        if (tmpIS != null)
        {
          tmpIS.close();
        }
      }
    }
  }


  /**
   * Builtin method - installapi
   * Installs the specifed API extension to this map and also loads it for use.
   *
   * @param _apiname The name of the api extension.
   *
   * @return Object actual implementation object for the new api.
   */
  public static Object installApi(String _apiname)
  {
    try
    {
      println("Installing new api extension");
      // Only names ending in "Api" are accepted. The archive is loaded from
      // <motive.installpath>/extlib/<name>.mzp, and the class of the same name is then created
      // through jscl.
      if ((_apiname == null) || (_apiname.endsWith("Api") == false))
      {
        println("Invalid apiextension name");
        return null;
      }
      StringBuffer sb = new StringBuffer(20);

      sb.append(System.getProperty("motive.installpath"));
      sb.append(File.separator);
      sb.append("extlib");
      sb.append(File.separator);
      sb.append(_apiname);
      sb.append(".mzp");
      println("Installing Api: " + sb.toString() + "...........");
      if (new File(sb.toString()).exists() == false)
      {
        println("ApiExtension does not exist in extlib");
        return null;
      }
      add_map_file(sb.toString());
      return jscl.loadClass(_apiname).newInstance();
    }
    catch (Exception e)
    {
      println("Api Extension installation Failed" + e);
      JSLog.printStackTrace(e);
    }
    return null;
  }


  static void printUsage()
  {
    println("JSInterp. (c) Acme Software");
    println("-----------------------------------");
    println("-h a brief help message is displayed");
    println("-p: package path. specify packages you would like implicity scoped.");
    println("-S: use the Acme SecurityManager");
    println("-mcm run plain map files directly");
  }


  static void run_sapi_stop(String reason, boolean failed)
    throws Exception
  {
    // Stop runs at most once; exit relies on this so a map that already ran the stop script is not
    // ended twice.
    if (sapi_stop_complete)
    {
      return;
    }
    JSLog.log.println(reason);
    InputStream is = null;

    // A failed run never executes a user-supplied stop map; it always falls through to the builtin
    // EndMapFailed script.
    if ((sapi_stop_path != null) && (sapi_stop_failure == null) && (failed == false))
    {
      is = open_map_file(sapi_stop_path);
      recordMapStart("sapi_stop : " + sapi_stop_path);
      try
      {
        parseStream(is);
      }
      finally
      {
        is.close();
      }
    }
    else
    {
        byte bte[];

        if (failed)
            { bte = def_sapi_stop_fail.getBytes(); }
        else
            { bte = def_sapi_stop.getBytes(); }

        is = new ByteArrayInputStream(bte);
        recordMapStart("sapi_stop : builtin");
        parseStream(is);
    }
    // The flag is set only after the script finishes, so a throwing stop script leaves it false
    // and a later call tries again.
    sapi_stop_complete = true;
  }


  static void run_sapi_start(String reason)
    throws Exception
  {
    // A second start is ignored but logged with a stack trace to show which caller repeated it.
    if (sapi_start_complete)
    {
      JSLog.log.println("sapi_start called again : ignoring it");
      JSLog.printStackTrace(new Exception("potential error"));
      return;
    }
    JSLog.log.println(reason);
    InputStream is = null;

    // A -sa path that failed to load was reset to null, so the builtin script, which reads argv[0]
    // and argv[1], is used instead.
    if ((sapi_start_path != null) && (sapi_start_failure == null))
    {
      is = open_map_file(sapi_start_path);
      recordMapStart("sapi_start : " + sapi_start_path);
      try
      {
        parseStream(is);
      }
      finally
      {
        is.close();
      }
    }
    else
    {
        byte [] bte = def_sapi_start.getBytes();
        is = new ByteArrayInputStream(bte);
        recordMapStart("sapi_start : builtin");
        parseStream(is);
    }
    sapi_start_complete = true;
  }


  static void copyHash(Hashtable dest, Hashtable src)
  {
    Enumeration en = src.keys();

    while (en.hasMoreElements())
    {
      String key = (String)en.nextElement();

      dest.put(key, src.get(key));
    }
  }


  /**
   * Walks up to the root thread group so that every thread in the JVM is listed.
   */
  static void listThreads(PrintWriter out)
  {
    Thread tt = Thread.currentThread();
    ThreadGroup tg = tt.getThreadGroup();
    ThreadGroup ptg = tg.getParent();

    while (ptg != null)
    {
      tg = ptg;
      ptg = tg.getParent();
    }
    out.println("Dumping threads from thread : " + Thread.currentThread().getName());
    printThreads(out, tg, "");
  }


  static void printThreads(PrintWriter out, ThreadGroup tg, String prefix)
  {
    if (tg == null)
      return;
    int ta_len = tg.activeCount();
    int tg_len = tg.activeGroupCount();
    // The arrays are sized from activeCount estimates; threads started meanwhile are dropped and
    // ended ones leave null slots, which are reported.
    Thread[] ta = new Thread[ta_len];
    ThreadGroup[] tga = new ThreadGroup[tg_len];
    int i = 0;

    tg.enumerate(ta, false);
    tg.enumerate(tga, false);
    out.println(prefix + "Thread Group: " + tg.getName());
    for (i = 0 ; i < tga.length; i++)
    {
      if (tga[i] == null)
      {
        out.println("Group " + i + " is null");
      }
      else
      {
        printThreads(out, tga[i], prefix + "  ");
      }
    }
    for (i = 0; i < ta.length; i++)
    {
      if (ta[i] == null)
      {
        out.println("Thread " + i + " is null");
      }
      else
      {
        out.println(prefix + "  Thread: " + ta[i].toString());
        // Every listed thread except the caller is interrupted, so this is a shutdown step, not
        // only a dump.
        if (ta[i] != Thread.currentThread())
        {
          ta[i].interrupt();
        }
      }
    }
  }

  /**
   * Returns the version of the JS interpreter.
   *
   * @return String containing the version
   */
  public static String getVersion()
  {
    try
    {
        // Returns null when js.properties or its version key is missing, or when reading fails.
        InputStream propsStream = ClassLoader.getSystemResourceAsStream("js.properties");

        if (propsStream == null)
            return null;

        Properties p = new Properties();
        p.load(propsStream);

        return (String) p.get("version");
    }
    catch (Exception e)
    {
        return null;
    }
  }

  /**
   * Push onto the map call stack.
   *
   * @param protection_domain The name of the map being executed, or path which was used to load the map.
   */
  static void recordMapStart(String protection_domain)
  {
    try
    {
      mapCallStack.push(protection_domain);
      printStack("Map Stack Push", mapCallStack);
    }
    catch (Exception ex)
    {
      System.out.println("Map call stack error : " + ex);
    }
  }


  /**
   * Pop off of the map call stack
   */
  static void recordMapStop()
  {
    try
    {
      // Popping an empty stack is logged and otherwise ignored, so an unbalanced stop does not
      // abort the caller.
      mapCallStack.pop();
      printStack("Map Stack Pop", mapCallStack);
    }
    catch (Exception ex)
    {
      System.out.println("Map call stack error : " + ex);
    }
  }


  /**
   * Return the map on the top of the map call stack
   */
  static String currentMap()
  {
    try
    {
      return (String)mapCallStack.peek();
    }
    catch (Exception ex)
    {
      System.out.println("Map call stack error : " + ex);
      return "<unknown map>";
    }
  }


  static void printStack(String title, Stack s)
  {
    if (s == null)
      return;
    try
    {
      StringBuffer sb = new StringBuffer();

      sb.append(title);
      sb.append(" :\n");

      // The stack is listed top first, one tab-indented entry per line.
      int highest = s.size() - 1;

      for (int i = highest; i >= 0; i--)
      {
        if (i < highest)
          sb.append("\n");
        sb.append("\t");
        sb.append((String)s.elementAt(i));
      }
      JSLog.log.println(sb.toString()); 
    }
    catch (Throwable x)
    {
      // cannot print - nothing to do!
    }
  }
}
