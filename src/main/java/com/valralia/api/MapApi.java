package com.valralia.api;

import com.valralia.JSInterp.IEngine;
import com.valralia.JSInterp.IScriptErrorListener;
import com.valralia.JSInterp.JS;
import com.valralia.api.unix.UnixMapApi;
import com.valralia.util.MessageCatalog;
import com.valralia.util.MotivePrefs;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The map API, the "mapi" of the -sapi start script: a map's view of the host. BeginMap reads the
 * map arguments from <work folder>/args and opens the subframe, the XML file in the work folder
 * that records what the map finds (the args' MetaFrameFile, else subframe.xml), and EndMap or
 * EndMapFailed closes it. The other APIs (GetApi) are given this object as their ApiContext.
 */
public abstract class MapApi implements ApiContext, IEngine, IScriptErrorListener
{
	/** "Linux", "Solaris", "HPUX" or "AIX". */
	public static String osName = OsType.getOsName().startsWith("HPUX") ? "HPUX" : OsType.getOsName();

	protected MetaFrame mf;
	protected MapArgs incArgs;	// [IncidentArgs]: HostId, MetaFrameId, SubFrameId
	protected MapArgs mapArgs;	// [MapArgs]: MetaFrameFile, Vendor, WebTarget, MapPath
	protected String currentDir;
	protected String tmpDir;
	protected boolean EngineStarted = false;

	Hashtable apis = new Hashtable();

	/**
	 * API names and the ends of their class names in com.valralia.api.unix: the OS's class
	 * (e.g. LinuxFileApi, HpuxConfigApi) if there is one, else the Unix one (UnixNetworkApi).
	 */
	static final String[][] apiClasses = {
		{ "fileapi", "FileApi" }, { "confapi", "ConfigApi" }, { "systemapi", "SystemApi" },
		{ "networkapi", "NetworkApi" }, { "rtapi", "RuntimeApi" }, { "hwapi", "HWApi" },
		{ "guiapi", "GuiApi" } };

	/** Every OS of osName is a Unix. */
	public static MapApi Create()
	{
		return new UnixMapApi();
	}

	public abstract String GetCurrentDir();
	protected abstract void SetCurrentDir(String location);
	protected abstract int StartEngine(boolean DisplayError);

	/** Reads <dir>/<file> into incArgs and mapArgs. */
	protected void GetMapArgs(String dir, String file)
	{
		incArgs = new MapArgs(dir + File.separator + file, "IncidentArgs");
		mapArgs = new MapArgs(incArgs, "MapArgs");
	}

	/**
	 * Starts the map in the work folder tempDirectory (after GetMapArgs): makes it the current
	 * directory, starts the engine, opens the subframe and registers with the interpreter
	 * (engine, script errors, method checks). Returns 0 if the subframe cannot be opened.
	 */
	public int BeginMap(Object mapArguments, String tempDirectory)
	{
		tmpDir = tempDirectory;
		GetCurrentDir();
		SetCurrentDir(tmpDir);
		StartEngine(true);

		String file = mapArgs.get("MetaFrameFile");
		mf = new MetaFrame(incArgs.get("MetaFrameId"), incArgs.get("SubFrameId"));
		// On failure the current directory stays tmpDir and the engine stays started, but the
		// interpreter gets none of the listeners below.
		if (mf.Begin(new File(tmpDir, file != null ? file : "subframe.xml").getPath()) == 0)
			return 0;

		JS.setEngine(this);
		JS.setScriptErrorListener(this);
		String vendor = mapArgs.get("Vendor");
		JS.setMethodCheckListener(new MethodLogger(mf, vendor != null ? vendor : ""));
		return 1;
	}

	public void EndMap()
	{
		mf.End();
	}

	/** Marks the subframe "Map_Failed" and closes it. */
	public void EndMapFailed()
	{
		// The entry goes in before End, which closes the subframe.
		mf.AddInterestingEntity("Map Failed", "The map ended with an error");
		mf.End();
	}

	/** A script error goes into the subframe's Javascript_Errors. */
	public void scriptError(String map, int line, String errdata)
	{
		mf.recordPluginError(map, line, errdata);
	}

	/**
	 * The API of that name (see apiClasses), made once per map with this object as its context
	 * and recorded in the subframe's Plugins; null for other names.
	 */
	public Object GetApi(String name)
	{
		// Names match without regard to case: "FileAPI" and "fileapi" give the same cached object.
		Object api = apis.get(name.toLowerCase());
		if (api != null)
			return api;
		for (int i = 0; i < apiClasses.length; i++) {
			if (apiClasses[i][0].equalsIgnoreCase(name)) {
				// E.g. osName "HPUX" with "ConfigApi" gives HpuxConfigApi; "Linux" with "FileApi"
				// gives LinuxFileApi.
				api = newApi(osName.charAt(0) + osName.substring(1).toLowerCase() + apiClasses[i][1]);
				if (api == null)
					api = newApi("Unix" + apiClasses[i][1]);
				// A name whose class cannot be made is not cached, so each call tries again and
				// returns null.
				if (api != null) {
					apis.put(name.toLowerCase(), api);
					// An API fetched before BeginMap sets mf is cached without a Plugins entry and
					// is never recorded later.
					if (mf != null)
						mf.recordPlugin(api.getClass().getName(), getVersion("motive"));
				}
				return api;
			}
		}
		return null;
	}

	Object newApi(String className)
	{
		try {
			// The class needs a public constructor taking an ApiContext; getConstructor finds no
			// other.
			return Class.forName("com.valralia.api.unix." + className)
				.getConstructor(new Class[] { ApiContext.class }).newInstance(new Object[] { this });
		} catch (ClassNotFoundException e) {
			// Expected when the OS has no class of its own, so it is not logged; other failures,
			// including a constructor that throws, are.
			return null;
		} catch (ReflectiveOperationException e) {
			ApiLog.log.println("GetApi : " + className + " : " + e);
			return null;
		}
	}

	public Object getApi(String name)
	{
		return GetApi(name);
	}

	public String getTempDir()
	{
		return tmpDir;
	}

	/** The program's version (js.properties), whatever the component. */
	public String getVersion(String name)
	{
		return JS.getVersion();
	}

	public MapArgs getMapArgs()
	{
		return mapArgs;
	}

	public String getInstallDir()
	{
		return GetMotiveInstallPath();
	}

	/** The [MapArgs] Vendor. */
	public String getVendor()
	{
		return mapArgs.get("Vendor");
	}

	/** The [MapArgs] WebTarget. */
	public String getWebtarget()
	{
		return mapArgs.get("WebTarget");
	}

	/** The [MapArgs] MapPath. */
	public String getMapPath()
	{
		return mapArgs.get("MapPath");
	}

	/** Runs the script file mcmPath; the map's argv[0] stays as it is. */
	public void RunMap(String mcmPath) throws IOException
	{
		JS.runMap(mcmPath, JS.argv.get(0));
	}

	/** Extracts the attachment mapFile of the map's archive into destDir; false if that fails. */
	public boolean CopyMapFile(String mapFile, String destDir)
	{
		try {
			return JS.extractFile(mapFile, destDir);
		} catch (IOException e) {
			ApiLog.log.println("CopyMapFile(" + mapFile + "," + destDir + ") : " + e);
			return false;
		}
	}

	/** Runs a script in a variable frame of its own (the interpreter gives MapApi's eval one). */
	public void eval(String expr)
	{
		JS.eval(expr, JS.argv.get(0));
	}

	/** eval of a URL-encoded (UTF-8) script. */
	public void evalEncoded(String expr)
	{
		eval(URLDecoder.decode(expr, "UTF8"));
	}

	public static String GetMotiveInstallPath()
	{
		// Null when the JVM was started without that property.
		return System.getProperty("motive.installpath");
	}

	/** The preference key in section ("[GlobalSettings]") of etc/motprefs, or null. */
	public static String GetMotpref(String section, String key)
	{
		// Drops the first and last characters of section: "[GlobalSettings]" and "LogType" give
		// "GlobalSettings.LogType". A section shorter than two characters throws.
		return MotivePrefs.getProperty(section.substring(1, section.length() - 1) + "." + key);
	}

	public static MessageCatalog getMessageCatalog()
	{
		return MapError.getMessageCatalog();
	}
}
