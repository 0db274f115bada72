/*
 * Reports kernel tunables as not implemented on Linux: GetKernelTunables returns a "kernel
 * parameters" entity passed through MapError.noImplError.
 */
package com.valralia.api.unix;

import com.valralia.api.ApiContext;
import com.valralia.api.MapError;
import com.valralia.api.XMLEntity;

/**
 * Linux Kernel Workbench functions
 * 
 */
public class LinuxKernelApi extends UnixKernelApi {
    public LinuxKernelApi(ApiContext ctx) {
	super(ctx);
    }

    public XMLEntity GetKernelTunables() {
	XMLEntity res = new XMLEntity("kernel parameters");
	return MapError.noImplError(res, "GetKernelTunables");
    }
}
