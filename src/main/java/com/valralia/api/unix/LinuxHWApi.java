/*
 * Runs the ioscan command and attaches its output to the context's meta frame. A failing run
 * instead writes a "hardwareScan" entity marked failed. getDiagnosticsReport does no work and
 * returns false in every case.
 */
package com.valralia.api.unix;

import com.valralia.api.ApiContext;
import com.valralia.api.AuditLog;

/**
 * Linux Hardware Api
 * 
 */
public class LinuxHWApi extends UnixHWApi {
    public LinuxHWApi(ApiContext ctx) {
	super(ctx);
    }

    public boolean getDiagnosticsReport() {
	return false;
    }

    /**
     * Get and attach a hardware scan report
     */
    public boolean getHardwareScan() {
	int exitCode = -1;

	try {
	    UnixProcess ioscan = UnixProcess.execute("ioscan");
	    exitCode = ioscan.getExitCode();
	    // Only exit code 0 attaches stdout and writes the audit entry.
	    if (exitCode == 0) {
		ioscan.toAttachment(context.getMetaFrame(), UnixProcess.STDOUT_STREAM, "Hardware Scan", "txt", null);
		AuditLog.write(mc.bind("getHwScan", "Retrieved hardware scan"));
	    } else {
		context.getMetaFrame().StartInterestingEntity("hardwareScan", "failed");
		context.getMetaFrame().AddItem("message", ioscan.getErrorString());
		context.getMetaFrame().EndEntity();
	    }
	} catch (Exception e) {
	    context.getMetaFrame().reportException("hardwareScan", e);
	    // Reset so that an exception always makes the method return false.
	    exitCode = -1;
	}

	return (exitCode == 0);
    }
}
