/*
 * Supplies a network-access check that calls the Unix Security class, plus a small command-line
 * entry point.
 */
package com.valralia.api.snmp;

import com.valralia.api.ApiContext;
import com.valralia.api.ApiLog;
import com.valralia.api.unix.Security;

public class UnixSnmpApi extends SnmpApi {

    public UnixSnmpApi(ApiContext apicon) {
	super(apicon);
    }

    protected boolean isNetAccessAllowed() {
	return Security.IsNetAccessAllowed();
    }

    public static void main(String[] args) {
	// Missing arguments or session errors are printed to ApiLog.log rather than thrown.
	try {
	    SnmpApi api = new UnixSnmpApi(null);
	    api.StartSession(args[0],"public");
	    // The tag query uses the second argument with " Data" appended, along with the argument
	    // itself.
	    api.GetTagValues(args[1]+" Data",args[1]).Print();
	} catch (Exception e) { e.printStackTrace(ApiLog.log); }
    }
}
