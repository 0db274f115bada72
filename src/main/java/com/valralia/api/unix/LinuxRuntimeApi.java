/*
 * Looks up one environment variable of a running process by reading /proc/<pid>/environ. It
 * returns null when the name is null, when the process is missing, or when anything fails.
 */
package com.valralia.api.unix;

import com.valralia.api.ApiContext;
import com.valralia.api.ApiLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class LinuxRuntimeApi extends UnixRuntimeApi {
    public LinuxRuntimeApi(ApiContext ctx) {
	super(ctx);
    }

    /**
     * Get a property from the /proc/&lt;pid&gt;/environ file
     * 
     * @see java.lang.System.getenv()
     */
    public String GetProcessEnvironment(int pid, String propertyName) {
	if (propertyName == null)
	    return null;

	File environ = new File("/proc/" + pid + "/environ");
	if (!environ.exists()) {
	    ApiLog.log.println("No such process " + pid);
	    return null;
	}

	try {
	    // Only one read of up to 8192 bytes is made, so variables past what that read returns are
	    // not seen.
	    int intBufSiz = 8192;
	    // read variables from environ (null separated pairs)
	    byte[] buf = new byte[intBufSiz];
	    FileInputStream fis = new FileInputStream(environ);
	    // On an empty file, read returns -1, the allocation below throws, and the Throwable
	    // handler logs the error and the method returns null.
	    int actual = fis.read(buf);
	    fis.close();
	    byte[] result = new byte[actual];
	    System.arraycopy(buf, 0, result, 0, actual);

	    // One slot is counted for each NUL terminator, plus one more once the data is longer than
	    // one byte.
	    int numEntries = 0;
	    if (result.length > 1) {
		numEntries++;
	    }
	    for (int idx = 0; idx < result.length; idx++) {
		if (result[idx] == (byte) 0) {
		    numEntries++;
		}
	    }

	    int entrySize = 0;
	    int entryStart = 0;
	    int entryIndex = 0;
	    String[] values = new String[numEntries];
	    for (int idx = 0; idx < result.length; idx++) {
		if (result[idx] == (byte) 0) {
		    // Each NUL ends an entry, and entryStart moves past each terminator. For example,
		    // "A=1\0B=2\0" yields "A=1" and "B=2".
		    entrySize = (idx - entryStart);
		    String envRow = new String(result, entryStart, entrySize);
		    values[entryIndex++] = envRow;
		    entryStart = (idx + 1);
		}
	    }

	    // Matching on the name plus "=" keeps "PATH" from matching "PATHEXT=...". The value
	    // returned is everything after the first "=".
	    String searchName = propertyName + "=";
	    for (int v = 0; v < numEntries; v++) {
		if (values[v].startsWith(searchName)) {
		    int pos = values[v].indexOf('=');
		    return (values[v].substring(pos + 1));
		}
	    }
	} catch (IOException e) {
	    ApiLog.log.println("I/O Error getting environment info for process " + pid + " : " + e);
	} catch (Throwable t) {
	    ApiLog.log.println("Error getting environment info for process " + pid + " : " + t);
	}
	return null;
    }

}
