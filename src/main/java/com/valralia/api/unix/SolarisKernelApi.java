/*
 * Solaris kernel API whose GetKernelTunables answers with MapError.noImplError on a "kernel
 * parameters" entity and does not query the system.
 */
package com.valralia.api.unix;

import com.valralia.api.ApiContext;
import com.valralia.api.MapError;
import com.valralia.api.XMLEntity;

public class SolarisKernelApi extends UnixKernelApi {
  public SolarisKernelApi (ApiContext context) {
    super (context);
  }

  // Kernel Tunables
  //------------------------------------------------------------------------------
  /**
   *  This method retrieves a list of kernel parameters
   */
  public XMLEntity GetKernelTunables () {
    XMLEntity result = new XMLEntity ("kernel parameters");
    return MapError.noImplError (result, "GetKernelTunables");
  }
}
