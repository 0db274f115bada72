package com.valralia.api.unix;

import com.valralia.api.ApiContext;

/**
 * Base Linux System Level API functions
 * 
 */
public class LinuxSystemApi extends UnixSystemApi {
    /**
     * No Linux-specific system functions beyond the Unix ones.
     */
    public LinuxSystemApi(ApiContext ctx) {
	super(ctx);
    }
}
