package com.valralia.api.unix;

import com.valralia.api.ApiContext;
import com.valralia.api.AuditLog;
import com.valralia.api.MapError;
import com.valralia.api.XMLEntity;

/**
 * This class defines the abstract methods that must be implemented by this class
 * for a given UNIX system. The UnixKernelApi class returns information about the
 * kernel configuration of the operating system.
 **/
public abstract class UnixKernelApi extends UnixApi {

    /**
     * Create a UnixKernelApi
     * @param context  The ApiContext to use
     **/
    public UnixKernelApi(ApiContext context) {
	super(context);
    }

    /**
     * Return a list of all kernel tuning parameters. Implementations must
     * have a method of invoking the Unix operating-system-specific (and
     * in some cases distribution- or version-specific) tools necessary to
     * return the current values of kernel parameters that pertain to the
     * settings for a given system.

     * @return  MotiveXMLEntity without any contents that represents the request,
     *     result, or failure for retrieving the values of all kernel tuning parameters
     **/
    public abstract XMLEntity GetKernelTunables();

    /**
     * Return a specific kernel tuning parameter.

     * @param param Name of the parameter to return a value for
     * @return  MotiveXMLEntity that represents details of the parameter's value, or
     *     a more generic result for the request
     **/
    public XMLEntity GetKernelParameter(String param) {
	// Created before validation so a missing parameter is reported on the same "Kernel Parameter"
	// entity the caller would otherwise receive.
	XMLEntity retval = new XMLEntity("Kernel Parameter");

	//
	//  input validation
	//

	if (param == null || param.length() == 0)
	    return MapError.paramError(retval, "param");

	// Only a non-null, non-empty name gets here. A rejected request returns early without an audit
	// entry or a native lookup.
	AuditLog.write (UnixApi.mc.bind("getKernelParam",
					"Retrieved kernel parameter {0}",
					param));
	// The native value is stored exactly as returned, next to the name that was asked for.
	String value = UnixNative.GetKernelParam(param);
	retval.AddAttribute("name", param);
	retval.AddAttribute("value", value);

	return retval;
    }
}
