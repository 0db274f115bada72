/*
 * Reads AIX kernel tunables through the native UnixNative.GetKernelParam call. It returns either a
 * fixed set of five names as attributes of one entity or a single named parameter, and records
 * each query in the audit log.
 */
package com.valralia.api.unix;

import com.valralia.api.ApiContext;
import com.valralia.api.AuditLog;
import com.valralia.api.MapError;
import com.valralia.api.XMLEntity;

public class AixKernelApi extends UnixKernelApi
{
   public AixKernelApi(ApiContext ctx) {
      super(ctx);
   }
   
   public XMLEntity GetKernelTunables()  {
      XMLEntity entity = new XMLEntity("kernel_parameters");
      String params[] = { "maxbuf", 
                          "maxmbuf",
			  "maxuproc",
			  "maxpout",
			  "minpout" };
      
      // Each name becomes an attribute whose value is whatever the native call returns for it.
      for(int i=0; i < params.length; i++) {
         entity.AddAttribute(params[i], getKernVal(params[i]));
      }			  
      AuditLog.write(mc.bind("getKernelParams", "Retrieved kernel parameters"));
      return entity;
   }
   
   public XMLEntity GetKernelParameter(String param) {
      XMLEntity entity = new XMLEntity("kernel_Parameter");
      if((param == null) || (param.length() == 0)) {
         return MapError.paramError(entity, "param");
      }
      AuditLog.write(mc.bind("getKernelParam", 
         "Retrieve Kernel Parameter {0}", param));

      entity.AddAttribute("name", param);
      entity.AddAttribute("value", getKernVal(param));
      return entity;
   }
   
   private String getKernVal(String key) {
      return UnixNative.GetKernelParam(key);
   }
  
}
