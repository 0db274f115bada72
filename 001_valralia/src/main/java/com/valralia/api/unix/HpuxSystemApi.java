package com.valralia.api.unix;

import com.valralia.api.ApiContext;

public class HpuxSystemApi extends UnixSystemApi {

    public HpuxSystemApi(ApiContext context) {
        super(context);
    }

    /**
     * Only request 1 is answered here; every other request is handled by UnixSystemApi.
     */
    public String GetSystemInfo(int SYSTEM_REQUEST){
        // Request 1 asks for the unix variant.
        if (SYSTEM_REQUEST == F_SYSNAME)
            return "HPUX";
        return super.GetSystemInfo( SYSTEM_REQUEST );
    }
}
