/*
 * Adapts the MapApi base to Unix hosts. Most public methods fetch a Unix service object by name
 * through apiCache (for example "confapi", "fileapi", "networkapi", "rtapi" or "hwapi"), call it,
 * log the returned XMLEntity into the MetaFrame mf, and return true when that entity is not
 * flagged interesting. StartEngine and StopEngine share the EngineStarted flag and the currentDir
 * value, both kept by MapApi along with incArgs, mapArgs and mf. The program-running methods split
 * command lines on spaces, run them through UnixProcess, and hand their output to mf as temp-file
 * cross references.
 */
package com.valralia.api.unix;

import com.valralia.api.ApiLog;
import com.valralia.api.AuditLog;
import com.valralia.api.MapApi;
import com.valralia.api.MapError;
import com.valralia.api.MetaFrame;
import com.valralia.api.XMLEntity;
import com.valralia.util.Log;
import com.valralia.util.MessageCatalog;

import java.io.File;
import java.util.StringTokenizer;

public class UnixMapApi extends MapApi {

	String motiveInstallPath;

	public UnixMapApi()
	{
		super();
		MapApi.GetMotiveInstallPath();
	}

	/**
	 * The match against osName is exact and case-sensitive, so only the string "Solaris" counts.
	 */
	public boolean  IsSolaris() 	{ return osName.equals("Solaris"); }
	public boolean  IsUnix() 	{ return true; }


	public String GetCurrentDir()
	{
		// Each call refreshes the cached currentDir, and StopEngine later restores whatever value
		// the latest call stored.
		currentDir = UnixNative.GetCurrentDirectory();
		return currentDir;
	}

	protected void  SetCurrentDir(String location)
	{
		// A null or empty location leaves the working directory unchanged without reporting
		// anything.
		if ((location == null) || (location.length() == 0))
		    return;

	    //  check if "location" is a valid path; if
	    //  not, return
	    File file = new File(location);
	    // A path that is missing or names a plain file is ignored the same way, so callers get no
	    // signal that the change did not happen.
	    if (!file.isDirectory())
		return;

	    UnixNative.SetCurrentDirectory(location);
	}

	protected int StartEngine(boolean DisplayError)
	{
                int retval = -1;

                // Both ids must be present and non-empty before the native engine is called;
                // otherwise 0 is returned and EngineStarted keeps its previous value.
                if (incArgs.get("HostId") == null
                    || incArgs.get("HostId").length() == 0)
                    return 0;

                if (incArgs.get("MetaFrameId") == null
                    || incArgs.get("MetaFrameId").length() == 0)
                    return 0;

                // The native call reports success as 0, and this method turns that into 1. For
                // example, a native result of 3 makes StartEngine return 0.
                retval = UnixNative.StartEngine(incArgs.get("HostId"),
	    		   incArgs.get("MetaFrameId"),
		   MapApi.GetMotiveInstallPath());

                // TODO: break out this return reasoning into a method

                if (retval != 0) return 0;

                // StopEngine checks this flag before it stops the native engine.
                EngineStarted = true;
                return 1;
	}

	public void                        GetHostInfo()
	{
	      //  Add audit message
	     AuditLog.write (mc.bind ("getSysinfoData",
		      "Retrieve general system information"));


	    XMLEntity mfe = ((UnixConfigApi) apiCache("confapi")).ReadSystemInfo();
	    // The name is set to lowercase "host" here, and the HostId argument is added before the
	    // addresses.
	    mfe.SetName ("host");
	    mfe.AddAttribute ("hostID", incArgs.get("HostId"));

	    // build ipAddress list
	    String ifaces[] = ((UnixNetworkApi)
			       apiCache("networkapi")).
		GetNetworkInterfaceList();
	    // ips runs parallel to ifaces, with one address lookup per interface name.
	    String ips[] = new String[ifaces.length];
	    for (int i=0;i<ifaces.length;++i)
		ips[i] = ((UnixNetworkApi)
			  apiCache("networkapi")).
		    GetNetworkInterfaceField(ifaces[i], UnixNetworkApi.F_ADDR);

	    boolean nonLocalIP=false;
	    String ipList = "";

	    for (int i=0;i<ips.length;++i)
		if (ips[i].equals("127.0.0.1") == false) {
		    nonLocalIP = true;
		    if (ipList.length() > 0)
			ipList += " ";
		    ipList += ips[i];
		}

	    // append localhost after the non-local addresses, if any
	    if (nonLocalIP)
		ipList += " 127.0.0.1";

	    mfe.AddAttribute ("ipAddress", ipList);

	    mfe.log(mf);
	}

	public void            StopEngine()
	{
		// The directory is restored before the engine is stopped. The stop call takes the
		// MetaFrameFile entry from mapArgs and runs only if StartEngine succeeded.
		UnixNative.SetCurrentDirectory(currentDir);
		if (EngineStarted)
			UnixNative.StopEngine(mapArgs.get("MetaFrameFile"));
	}

	public int                         CheckFileExists (String fileName)
	{
	    XMLEntity retVal = ((UnixFileApi)
				apiCache("fileapi")).FileExists(fileName);
	    retVal.log(mf);

	    // Return code 4 maps to -1, and code 0 on a non-directory maps to 0. Every other case
	    // returns 1, and that includes any other return code as well as an existing directory.
	    if (retVal.GetReturnCode() == 4)  // file does not exist (error code)
		return -1;
	    if (retVal.GetReturnCode() == 0 && !new File(fileName).isDirectory())  // file exists and is a file
		return 0;
	    return 1;                         // file exists and is a directory
	}

	public boolean                     CheckPackageInstalled(String packageName)
	{
	    // Like the other wrappers, this one logs the entity into mf in every case. True means the
	    // entity was not flagged interesting.
	    XMLEntity retVal = ((UnixConfigApi)
				apiCache("confapi")).IsPackageInstalled
		(packageName);
	    retVal.log(mf);
	    return !retVal.IsInteresting();
	}

	public boolean                     CheckPatchInstalled(String patchName)
	{
	    XMLEntity retVal = ((UnixConfigApi)
				apiCache("confapi")).IsPatchInstalled
		(patchName);
	    retVal.log(mf);
	    return !retVal.IsInteresting();
	}

	public boolean                     FindFile (String fileName,
						     String searchCriteria)

	{
	    // The file API takes the search criteria first, so the arguments are passed in the reverse
	    // of this method's order.
	    XMLEntity retval = ((UnixFileApi)
				apiCache("fileapi")).FindFile(searchCriteria,
							      fileName);
	    retval.log(mf);
	    return !retval.IsInteresting();
	}

	public boolean                     GetDirectoryListing(String
						       directoryPath,
						       boolean
						       recursive)
	{

	    XMLEntity retVal = ((UnixFileApi)
				apiCache("fileapi")).GetDirectoryListing(directoryPath,
									 recursive);

	    retVal.log(mf);
	    return !retVal.IsInteresting();

	}

	public boolean                     CheckFileMode(String fileName,
						   String modeList)
	{
	    XMLEntity retval = ((UnixFileApi)
				apiCache("fileapi")).CheckFileMode(fileName,
								   modeList);
	    retval.log(mf);
	    return !retval.IsInteresting();

	}
	public boolean                     SetFileMode(String fileName,
					       String modeList)
	{
	    XMLEntity retval = ((UnixFileApi)
				apiCache("fileapi")).SetFileMode(fileName,
								 modeList);
	    retval.log(mf);
	    return !retval.IsInteresting();

	}

	public boolean                     GetFile (String sourcePath,
					    String localPath)
	{

	    // The file API takes the local path first, so the two paths are swapped relative to this
	    // method's parameters.
	    XMLEntity retVal = ((UnixFileApi)
				apiCache("fileapi")) .GetFile(localPath,
							      sourcePath);
	    // The entity is renamed before logging, so the MetaFrame records it as "GetFile" whatever
	    // name the file API gave it.
	    retVal.SetName("GetFile");
	    retVal.log(mf);

	    return !retVal.IsInteresting();
	}

	public boolean                     GetFileProperties(String fileName,
						   boolean checksum)
	{

	    XMLEntity retVal = ((UnixFileApi)
				apiCache("fileapi")).GetFileProperties(fileName,
								       checksum);
	    retVal.log(mf);

	    return !retVal.IsInteresting();
	}

	public boolean                     GetSystemInfo()
	{
	    // log return value; return false only if an exception occurs

	    try {
                ((UnixConfigApi)
		 apiCache("confapi")).ReadSystemInfo().log(mf);
		//  Add audit message
		AuditLog.write (mc.bind ("getSysinfoData",
		      "Retrieve general system information"));
		return true;
	    } catch (Exception ex) {

		mf.reportException ("getSystemInfo", ex);
		return false;
	    }
	}

	public boolean                     GetProcessList()
	{
	    boolean success = true;
	    XMLEntity xmlval = ((UnixRuntimeApi)
			     apiCache("rtapi")).GetProcessList();


	    // A null result counts as failure but leaves nothing to log.
	    if (xmlval == null || xmlval.IsInteresting())
		success = false;

	    if (xmlval != null) { // TODO: enforce non-null return values

		// now build contents
		xmlval.log(mf);

	    }
	    return success;

	}

	public boolean                     GetInstalledPackagesList()
	{
	     XMLEntity retVal = ((UnixConfigApi)
				apiCache("confapi")). GetInstalledPackagesList ();
	     retVal.log(mf);
	     return !retVal.IsInteresting();
	}

	public boolean                     GetInstalledPatchList()
	{
	    XMLEntity retVal = ((UnixConfigApi)
			     apiCache("confapi")).GetInstalledPatchList();
	    retVal.log(mf);
	    return !retVal.IsInteresting();
	}

	public boolean                     GetInstalledPackageInfo (String packageName)
	{
	     XMLEntity retVal =
		 ((UnixConfigApi)
		  apiCache("confapi")).
		GetInstalledPackageInfo(packageName);

	     retVal.log(mf);
	     return !retVal.IsInteresting();

	}

	public boolean                     GetDriverConfigInfo (String deviceName,
						    String parameterName)
	{
	    XMLEntity retval =
		((UnixConfigApi) apiCache("confapi")).
		GetDriverConfigInfo (deviceName, parameterName);
	    retval.log (mf);
	    return !retval.IsInteresting();
        }


	public boolean                     GetDiagnosticsReport() {
	    // The hardware API's own boolean is returned directly, and nothing is logged to mf here.
	    return ((UnixHWApi) apiCache("hwapi")).getDiagnosticsReport();
	}


	public boolean                     GetNetworkInterfaceInfo()
	{
	  XMLEntity retval =
	      ((UnixNetworkApi) apiCache("networkapi")).
	    GetNetworkInterfaceInfo();
	  retval.log(mf);
	  return !retval.IsInteresting();
	}

	public boolean                     GetMountedFileSystems()
	{
	    XMLEntity retval = ((UnixFileApi)
				apiCache("fileapi")).GetMountedFileSystems();
	    retval.log(mf);
	    return !retval.IsInteresting();
	}

	public boolean                     RunProgramAsynchronously(String commandLine)
	{
	    try {
		Runtime rt = Runtime.getRuntime();

		// run the command line through the shell in the
		// background so this call does not wait for it

		String cmd[] = { "/bin/sh", "-c", commandLine + "&" };
		Process p = rt.exec (cmd);
		if (p == null)
		    return false;
		else
		    return true;
	    } catch (Exception err) {
		mf.reportException("Run_Program_Asynchronously", err);
		return false;
	    }
	}


    /**
     * Writes one interesting entity for a failed command, holding the exit code and command line.
     * Stdout and stderr each go to a temp file in the current directory, and a nested cross
     * reference is added only when that file exists and is non-empty. The closing EndEntity must
     * follow both nested entities.
     */
    void reportError (String command, UnixProcess proc) {

	mf.StartInterestingEntity("RunProgramSynchronously",
				  "NON_ZERO_EXIT_CODE");
	mf.AddItem("exit_code", Integer.toString(proc.getExitCode()));
	mf.AddItem("command", command);

	String temp = UnixNative.TempName(".", "pgmstdout");
	proc.toFile(UnixProcess.STDOUT_STREAM, temp);
	File f = new File(temp);
	if (f.exists() && f.length() != 0) {
	    mf.StartEntity("standard_output");
	    mf.AddXref("stdout", "txt", f.getName(), temp, true);
	    mf.EndEntity();
	}

	temp = UnixNative.TempName (".", "pgmstderr");
	proc.toFile(UnixProcess.STDERR_STREAM, temp);

	f = new File (temp);
	if (f.exists() && f.length() != 0) {
	    mf.StartEntity("standard_error");
	    mf.AddXref("stderr", "txt", f.getName(), temp, true);
	    mf.EndEntity();
	}

	mf.EndEntity();

    }

    public boolean                     RunProgramSynchronously(String commandLine,
							       int timeLimit)
    {
	// The command line itself serves as the display name.
	return RunProgramSynchronously (commandLine, timeLimit, commandLine);
    }

    public boolean                     RunProgramSynchronously(String commandLine,
							   int timeLimit,
							   String displayName)
	{

	    // A negative time limit is rejected, while zero passes this check.
	    if (commandLine == null || timeLimit < 0 || displayName == null)
		return false;

	    if (!Security.checkJNI())
		return false;

	    try {

		// Splitting on spaces means quotes do not group arguments and no shell expansion happens.
		// For example, ls "a b" becomes ls, "a and b".
		String[] command = tokenize(commandLine, " ");
		UnixProcess proc =
		    new UnixProcess(command, null, timeLimit, false);

		// The exit code is read right after construction, in the same way as in the browser API's
		// synchronous calls.
		if (proc.getExitCode() == 0) {
		    ApiLog.log.println("Command "+commandLine+" exited zero");

		    // Stdout is saved to a temp file in the current directory, and the MetaFrame refers to
		    // it by base name with displayName as its label.
		    String temp = UnixNative.TempName(".","pgmstdout");
		    proc.toFile(UnixProcess.STDOUT_STREAM, temp);

		    //
		    // strip a leading './' so the xref names the file
		    // relative to the current directory
		    //

		    File f = new File(temp);
		    String xref = f.getName();
		    if (xref.startsWith("./"))
			xref = xref.substring(2);
		    mf.AddXref("Run_Command_Synchronously", "txt", null, xref,
			       displayName, true);

		    return true;

	        } else {

		    ApiLog.log.println("Command "
				       +commandLine
				       +" exited non-zero : "
				       +proc.getExitCode());
		    // A non-zero exit records exit code, command and any captured output through
		    // reportError before returning false.
		    reportError(commandLine, proc);
		    return false;
		}

              } catch (Exception err) {
      	         // add exception output to audit log
      	         AuditLog.write(mc.bind("commandFailedWithException",
      "Command {0} failed with exception : {1}", commandLine, err));
		 // Failures of this kind go only to the audit log and the stack trace, and nothing is
		 // added to mf.
		 Log.printStackTrace(err);
	         return false;
	    }
	}


	public XMLEntity                  RunProgramToXML(String commandLine,
						  int timeLimit,
						  String command,
						  String filter1,
						  String filter2,
						  String filter3,
						  String filter4)
	{
		XMLEntity retval = new XMLEntity(command);

		if (!Security.checkJNI()) {
		    return MapError.securityError((retval));
		}

		if (commandLine == null || commandLine.length() < 1)
		    return MapError.paramError((retval), "commandLine");

		// The command parameter is reported under the name "description", matching the parameter
		// name used by RunAttachedProgramToXML.
		if (command == null || command.length() < 1)
		    return MapError.paramError((retval), "description");


		try {

		    String[] cmd = tokenize(commandLine, " ");
		    UnixProcess proc =
			new UnixProcess (cmd, null, timeLimit, true);
		    // toXML fills the entity from the process output using up to four filters. The exit
		    // status is checked only when toXML did not already flag a problem. For example, exit
		    // status 2 gives OPERATION_FAILED, return code 12 and a Command attribute.
		    retval = proc.toXML
			(retval, filter1, filter2, filter3, filter4);

		    if (!retval.IsInteresting()) {
			if (proc.waitFor() != 0) {
			    retval.SetInteresting ("OPERATION_FAILED");
			    retval.SetReturnCode (12);
			    retval.AddAttribute ("Command", commandLine);
			}
		    }

		} catch (Exception err) {
		    AuditLog.write(mc.bind("commandFailedWithException",
					   "Command {0} failed with" +
					   " exception : {1}",
					   commandLine, err));
		    // Exceptions produce the same code 12 result as a non-zero exit, plus an Error
		    // attribute holding the exception text.
		    retval.SetInteresting("OPERATION_FAILED");
		    retval.SetReturnCode(12);
		    retval.AddAttribute ("Command", commandLine);
		    retval.AddAttribute ("Error", err.toString());
		}

		return retval;
	}


	public XMLEntity                  RunAttachedProgramToXML(String program,
      int timeLimit, String description, String filter1, String filter2,
      String filter3, String filter4) {

	    // copy the program into the current directory
	    String dir = GetCurrentDir();
	    // A program that cannot be copied into the working directory yields NOT_FOUND with return
	    // code 10, named after the description.
	    if (!CopyMapFile (program, dir)) {
		XMLEntity ret = new XMLEntity(description);
		ret.SetInteresting ("NOT_FOUND");
		ret.SetReturnCode(10);
		return ret;
	    }
            // The copied file is marked executable and then run by its full path through the
            // normal XML runner.
            program = dir+File.separator+program;
            new File(program).setExecutable(true);
            return RunProgramToXML(program, timeLimit, description,
                   filter1, filter2, filter3, filter4);
        }



	public boolean                     CopyFile (String sourceFileName,
			   String targetLocation,
			   boolean overWrite)
	{
	    XMLEntity retval = ((UnixFileApi) apiCache("fileapi")).
		CopyFile(sourceFileName, targetLocation, overWrite);
	    retval.log (mf);
	    return !retval.IsInteresting();
	}


	public boolean                     CopyFileFromUrl (String url,
		      String localName)
	{
	    XMLEntity retval = ((UnixFileApi) apiCache("fileapi")).
		CopyFileFromUrl(url, localName);
	    retval.log (mf);
	    return !retval.IsInteresting();

	}


	public boolean                     MoveFile(String sourceFileName,
				    String targetFileName,
				    boolean overwrite)
	{
	    XMLEntity retval = ((UnixFileApi) apiCache("fileapi")).
		MoveFile(sourceFileName, targetFileName, overwrite);
	    retval.log (mf);
	    return !retval.IsInteresting();
	}

	public boolean                     DeleteFile (String fileName)
	{
	    XMLEntity retval = ((UnixFileApi) apiCache("fileapi")).
		DeleteFile(fileName);
	    retval.log (mf);
	    return !retval.IsInteresting();
	}

	public int                         BeginMap(Object mapArguments, String tempDirectory)
	{
		ApiLog.log.println("BeginMap("+mapArguments+","+tempDirectory+")");
		tmpDir = tempDirectory;
		// The temp directory is recorded, and map arguments are read from its "args" file before
		// the base BeginMap runs.
		GetMapArgs(tempDirectory, "args");
		int retval = super.BeginMap(mapArguments, tempDirectory);
		return retval;
	}
	public int                         GetMaxPath()
	{
		return UnixNative.GetMaxPathLen();
	}

	public Object GetApi (String name)
	{
		// The base lookup takes priority. Only the name "this", matched in any case, falls back to
		// this object, and any other unknown name gives null.
		Object retval = super.GetApi(name);
		if (retval != null)
			return retval;

		if (name.equalsIgnoreCase("this"))
			return this;

		return null;
	}
	public String getOsName()
	{
		return MapApi.osName;
	}
	public MetaFrame getMetaFrame()
	{
		return mf;
	}


	/**
	 * The map API messages catalog, chained to the MapApi
	 * message catalog.
	 */
	protected static MessageCatalog mc =
	  MessageCatalog.getCatalog ("com.valralia.api.unix.ApiCatalog",
	    MapApi.getMessageCatalog ());


	/**
	 * Subvert the Unix/MapApi API cache in order to allow the Map
	 * API to query and use APIs within the Unix API.
	 *
	 * @param serviceName Name of the service to return.
	 * @return The service as an Object.
	 **/
	private Object apiCache (String serviceName) {
	    // All service lookups in this class go through here, so they resolve exactly as GetApi
	    // does.
	    return GetApi (serviceName);
	}

	/**
	 * Split a string into tokens; used to split command lines
	 * into their arguments.
	 *
	 * @param str String to tokenize.
	 * @param separators String containing the characters used to
	 * delimit tokens in the string being tokenized.
	 * @return array of strings containing the tokens
	 */
	protected String[] tokenize (String str, String separators) {
	    // countTokens sizes the array up front. Runs of separators give no empty tokens, so "ls
	    // -l" gives two tokens and an empty string gives an empty array.
	    StringTokenizer st = new StringTokenizer(str, separators);
	    String[] retval = new String[st.countTokens()];
	    for (int i=0;i<retval.length;++i)
		retval[i] = st.nextToken();
	    return retval;
	}

	/*
	 * Implements the CancelRequest method of the Map_API interface
	 */
	public void CancelRequest () {
	    // Only subframe "0" cancels, and it does so by ending the whole JVM with status 99. Any
	    // other subframe just logs.
	    if (incArgs.get("SubFrameId").equals("0")) {
		ApiLog.log.println("Canceled map ");
		System.exit(99);
	    } else
		ApiLog.log.println ("CancelRequest only works for subframe 0");
	}
}
