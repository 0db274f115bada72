package com.valralia.api.unix;

import com.valralia.api.ApiContext;
import com.valralia.api.XMLEntity;

/**
 * This class describes abstract methods for accessing hardware on Unix systems.
 **/

public abstract class UnixHWApi extends UnixApi {

    /**
     * Create a UnixHWApi
     * @param context  The ApiContext to use
     **/
    UnixHWApi(ApiContext context) {
	// Package-private, so only classes in this package can extend this class.
	super(context);
    }


    /**
     * Get a diagnostics report about the system hardware.
     *
     * Note that the diagnostics mechanism will be specific to the
     * Unix release and in some cases not supported.
     *
     * @return boolean indicating whether the diagnostics report
     * succeeded.
     **/
    public abstract boolean getDiagnosticsReport();

    /**
     * Serves as the entry into a hardware scan of the host system.
     * This method calls implementation-specific code to get/report facts
     * about the installation.
     *
     * @return boolean indicating success or failure.
     **/
    public abstract boolean getHardwareScan();

    /**
     * Get information about a system's network interface
     * configuration.  This method calls the UnixNetworkApi
     * GetNetworkInterfaceInfo method and returns the result unchanged.
     * @return MotiveXMLEntity containing the current network
     * configuration.
     **/
    public XMLEntity GetNetworkInterfaceInfo() {
	// The "networkapi" entry in the context must be a UnixNetworkApi, or this cast throws
	// ClassCastException. The result is returned without any change.
	return ((UnixNetworkApi) context.getApi("networkapi")).
	    GetNetworkInterfaceInfo();
    }
}
