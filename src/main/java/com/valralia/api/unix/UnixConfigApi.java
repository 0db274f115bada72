package com.valralia.api.unix;

import com.valralia.api.ApiContext;
import com.valralia.api.AuditLog;
import com.valralia.api.MapError;
import com.valralia.api.OsType;
import com.valralia.api.XMLEntity;

import java.util.StringTokenizer;

/**
 * This class defines the abstract methods that for a Config API class on a
 * Unix system. The Config API class collects information about system
 * configuration, including the installation status of all system packages,
 * and the current value of device driver configuration parameters.
 **/

public abstract class UnixConfigApi extends UnixApi {

    protected UnixSystemApi sysapi=null;

    /**
     * Create a UnixConfigApi
     * @param context  The ApiContext to use
     **/
    public UnixConfigApi(ApiContext context) {
	super(context);
	// With a null context sysapi stays null, and ReadSystemInfo then returns a no-init error. The
	// cast throws ClassCastException if "systemapi" is registered as another type.
	if (context != null)
	    sysapi = (UnixSystemApi) context.getApi("systemapi");
    }

    /**
     * Return a list of all software packages installed on the system.
     * @return MotiveXMLEntity containing a Package XMLEntity for each installed package
     **/
    public abstract XMLEntity GetInstalledPackagesList ();

    /**
     * Get detailed information about a specific software package.
     * @param packageName  Name of package to return information about
     * @return  MotiveXMLEntity containing information about the specified package
     **/
    public abstract XMLEntity GetInstalledPackageInfo (String packageName);

    /**
     * Check if a specified software package is installed on the system.
     * @param packageName  Name of package to check installation status for
     * @return  true or false
     **/
    public abstract boolean isPackageInstalled (String packageName);

    /**
     * Check if a specified software package is installed on the system.
     * @param packageName  Name of package to check installation status for
     * @return  an XMLEntity representing the request and result
     **/
    public abstract XMLEntity IsPackageInstalled (String packageName);

    /**
     * Return a list of all software patches installed on the system.
     * @return MotiveXMLEntity containing an entity for each installed patch
     **/
    public abstract XMLEntity GetInstalledPatchList ();

    /**
     * Check if a specific patch is installed on the system
     * @param patchName Name of the patch to check for
     * @return Returns true if the patch is installed on the host
     **/
    public abstract boolean isPatchInstalled (String patchName);

    /**
     * Check if a specific patch is installed on the system
     * @param patchName Name of the patch to check for
     * @return XMLEntity that represents the request, result, or failure
     **/
    public abstract XMLEntity IsPatchInstalled (String patchName);

    /**
     * Return various types of system information from the system API
     * @return a MotiveXMLEntity describing the host
     **/
    public XMLEntity ReadSystemInfo() {

      XMLEntity retHost = new XMLEntity("Host");
      // The JNI check comes first, so a caller without JNI rights gets a security error even when
      // sysapi is null.
      if (!Security.checkJNI())
	return MapError.securityError((retHost));
      if (sysapi == null) {
	return MapError.noInitError((retHost),
				    "UnixConfigApi with null ApiContext");
      }

      // Each attribute is a separate GetSystemInfo call. The attribute names are the keys callers
      // read, so renaming one changes the output format.
      retHost.AddAttribute ("os",sysapi.GetSystemInfo (UnixSystemApi.F_SYSNAME));
      retHost.AddAttribute ("machineName",sysapi.GetSystemInfo (UnixSystemApi.F_HOSTNAME));
      retHost.AddAttribute ("OS_Release",sysapi.GetSystemInfo (UnixSystemApi.F_RELEASE));
      retHost.AddAttribute ("majorVersion",sysapi.GetSystemInfo (UnixSystemApi.F_OS_MAJOR));
      retHost.AddAttribute ("minorVersion",sysapi.GetSystemInfo (UnixSystemApi.F_OS_MINOR));
      retHost.AddAttribute ("Machine",sysapi.GetSystemInfo (UnixSystemApi.F_MACHINE));
      retHost.AddAttribute ("processorType",sysapi.GetSystemInfo (UnixSystemApi.F_ISALIST));
      retHost.AddAttribute ("processorCount",sysapi.GetSystemInfo (UnixSystemApi.F_CPU_COUNT));
      retHost.AddAttribute ("processorSpeed",sysapi.GetSystemInfo (UnixSystemApi.F_CPU_SPEED));
      retHost.AddAttribute ("processorSize",sysapi.GetSystemInfo (UnixSystemApi.F_CPU_SIZE));
      retHost.AddAttribute ("totalPhysicalMemory",sysapi.GetSystemInfo (UnixSystemApi.F_TOTAL_MEM));
      retHost.AddAttribute ("availablePhysicalMemory",sysapi.GetSystemInfo (UnixSystemApi.F_FREE_MEM));
      retHost.AddAttribute ("totalVirtualMemory",sysapi.GetSystemInfo (UnixSystemApi.F_TOTAL_VMEM));
      retHost.AddAttribute ("availableVirtualMemory",sysapi.GetSystemInfo (UnixSystemApi.F_FREE_VMEM));
      retHost.AddAttribute ("Architecture",sysapi.GetSystemInfo (UnixSystemApi.F_ARCHITECTURE));
      retHost.AddAttribute ("Platform",sysapi.GetSystemInfo (UnixSystemApi.F_PLATFORM));
      retHost.AddAttribute ("OS_Runtime_Size",sysapi.GetSystemInfo (UnixSystemApi.F_KERNEL_SIZE));
      retHost.AddAttribute ("hardwareProvider",sysapi.GetSystemInfo (UnixSystemApi.F_HW_PROVIDER));
      retHost.AddAttribute ("serialNumber",sysapi.GetSystemInfo (UnixSystemApi.F_HW_SERIAL));

      return retHost;

    }

    /**
     * Get general-purpose host information.
     * @return an MotiveXMLEntity representing the response and information
     **/
    public XMLEntity GetHostInfo() {

        //  Add audit message
	AuditLog.write (UnixApi.mc.bind (
	    "getSysinfoData",
	    "Retrieve general system information"));

	// The audit entry above is written before the information is read, so it is logged even when
	// ReadSystemInfo returns an error entity.
	XMLEntity mfe = ReadSystemInfo();
	mfe.SetName ("Host");
	return mfe;
    }


    /**
     * Return the current value of a specific system device driver
     * parameter.
     * @param devicePath full path to the device driver program to
     * check
     * @param parameter name of the parameter to check
     * @return an XMLEntity containing the device path, parameter, and its
     * value on the system
     **/
    public XMLEntity GetDriverConfigInfo (String devicePath,
					  String parameter) {
	XMLEntity retval = new XMLEntity ("GetDriverConfigInfo");


	// The device attribute is added before the parameter is checked, so a parameter error for
	// "parameter" still carries "device".
	if (devicePath == null || devicePath.length() == 0)
	    return MapError.paramError(retval, "device");
	retval.AddAttribute ("device", devicePath);

	if (parameter == null || parameter.length() == 0)
	    return MapError.paramError(retval, "parameter");
	retval.AddAttribute ("parameter", parameter);

	// HPUX10 returns a not-implemented error after both attributes are set, without running ndd.
	if (OsType.getOsName().equals("HPUX10")) {      // TODO: retire HPUX10 and these checks

	    return MapError.noImplError(retval, "GetDriverConfigInfo");

	} else {

	    //  the tcp_status table of /dev/tcp is too large to
	    //  return as a value; report a value too large error

	    if (devicePath.equals ("/dev/tcp") &&
		parameter.equals ("tcp_status")) {
		// This case matches only the exact strings "/dev/tcp" and "tcp_status". It returns a
		// message in "value" and does not run ndd.
		retval.AddAttribute ("value",
				     "Value too large -- use "+
				     "RunProgramSynchronously()");
		retval.SetInteresting ("VALUE_TOO_LARGE");
		return retval;
	    }

	    try {

		// Null or empty ndd output is reported as not found for the parameter name, not for the
		// device.
		String result = UnixProcess.execute(
		  "ndd", devicePath, parameter).getOutputString();
	        if (result == null || result.length() == 0) {
		    return MapError.notFoundError(retval, parameter);
		}
		retval.AddAttribute ("value", result);

	    } catch (Exception err) {
		return addError(retval, err);
	    }

	    return retval;

	}
    }


    /**
     * Remove all duplicate entries in a comma-delimited list.
     *
     * @param list the string of comma-delimited entries to check for
     * and remove any duplicates.
     * @return String the string with duplicate entries removed.
     */
    String makeUnique (String list) {
	// Keeps the first occurrence of each entry, in order. For example, "a,b,a,c" gives "a,b,c" and
	// "a,,b" gives "a,b", because StringTokenizer skips empty fields. A list with no tokens, such
	// as "" or ",,", leaves arr empty, so arr[0] throws ArrayIndexOutOfBoundsException. A null
	// list throws NullPointerException.
	StringTokenizer tok = new StringTokenizer (list, ",");
	int len = tok.countTokens();
	int count=0;
	String arr[] = new String[len];
	while (tok.hasMoreTokens()) {
	    String word = tok.nextToken();
	    int i;
	    for (i=0;i<count;++i)
		if (arr[i].equals (word))
		    break;
	    // i reaches count only when no earlier entry matched, so the word is new.
	    if (i==count)
		arr[count++] = word;
	}

	String retval = arr[0];
	for (int i=1;i<count;++i)
	    retval += ("," + arr[i]);
	return retval;
    }

    /**
     * Add a value to the specified attribute of the specified
     * XMLEntity, if the string produced by the iteration of the
     * specified StringTokenizer is not a space character.  This
     * routine is used in UnixConfigApi methods to add values to
     * entities on the assumption that the output of a command being
     * parsed has a known number of fields.  Thus there are no values
     * in fields that have no values, but a blank field is not returned;
     * hence this method.
     *
     * @param field Name of the attribute to add to the XMLEntity.
     * @param ret XMLEntity to add a field to.
     * @param tok StringTokenizer used to iterate the field under
     * test.
     * @exception NullPointerException Exception invoked if values are null.
     */
    protected void addField (String field, XMLEntity ret, StringTokenizer tok)
	throws NullPointerException {
	// Takes at most one token. A missing token adds nothing. A token that is exactly " " is
	// treated as an empty field and adds nothing. Any other value passes through makeUnique, so
	// "x,y,x" is stored as "x,y".
	if (tok.hasMoreTokens()) {
	    String val = tok.nextToken();
	    if (!val.equals (" ")) {
		ret.AddAttribute (field, makeUnique(val));
	    }
	}
    }

}
