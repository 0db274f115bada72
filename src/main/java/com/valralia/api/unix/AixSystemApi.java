/*
 * Adds nothing to UnixSystemApi; it only passes the context to the superclass.
 */
package com.valralia.api.unix;

import com.valralia.api.ApiContext;

public class AixSystemApi extends UnixSystemApi
{
   public AixSystemApi(ApiContext ctx) {
      super(ctx);
   }
}
