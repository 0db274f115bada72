/*
 * Reports HPUX as the system name and passes every other system property query to the generic Unix
 * implementation.
 */
package com.valralia.api.unix;

import com.valralia.api.ApiContext;

public class HpuxSystemApi extends UnixSystemApi {

    public HpuxSystemApi(ApiContext context) {
        super(context);
    }

    public String GetSystemInfo(int property){
        // Request 1 asks for the unix variant.
        if (property == F_SYSNAME)
            return "HPUX";
        return super.GetSystemInfo( property );
    }
}
