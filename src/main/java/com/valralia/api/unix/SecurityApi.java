/*
 * Exposes the static Security checks as instance methods of a UnixApi subclass. It also adds a
 * path exclusion test that resolves a relative path against the current directory before checking
 * access.
 */
package com.valralia.api.unix;

import com.valralia.api.ApiContext;

import java.io.File;

public class SecurityApi extends UnixApi {
    String instPath;

    public SecurityApi(ApiContext ctx) {
	super(ctx);
    }

    public boolean IsAllGlobalAccessAllowed() {
	return (Security.IsAllGlobalAccessAllowed());
    }

    public boolean IsAllGlobalFileAccessAllowed() {
	return (Security.IsAllGlobalFileAccessAllowed());
    }

    public boolean IsGlobalFileReadAllowed() {
	return (Security.IsGlobalFileReadAllowed());
    }

    public boolean IsGlobalFileWriteAllowed() {
	return (Security.IsGlobalFileWriteAllowed());
    }

    public boolean IsGlobalFileDeleteAllowed() {
	return (Security.IsGlobalFileDeleteAllowed());
    }

    public boolean IsGlobalFileExecAllowed() {
	return (Security.IsGlobalFileExecAllowed());
    }

    public boolean IsNetAccessAllowed() {
	return (Security.IsNetAccessAllowed());
    }

    public boolean IsUIAccessAllowed() {
	return (Security.IsUIAccessAllowed());
    }

    public boolean IsDialogAccessAllowed() {
	return (Security.IsDialogAccessAllowed());
    }

    public boolean IsClassAccessAllowed() {
	return (Security.IsClassAccessAllowed());
    }

    public boolean IsNativeAccessAllowed() {
	return (Security.IsNativeAccessAllowed());
    }

    public boolean IsActiveXAccessAllowed() {
	return (Security.IsActiveXAccessAllowed());
    }

    public boolean IsPathExcluded(String path, String type, int attrs) {
	// A relative path is first joined to the current directory, so "etc/x" from "/home" is tested
	// as "/home/etc/x".
	if (path.startsWith(File.separator) == false)
	    path = UnixNative.GetCurrentDirectory() + File.separator + path;

	if (null == path)
	    return (true);

	// An empty access type means no check, and the path counts as not excluded.
	if (type.length() == 0)
	    return (false);

	// only the first access type is checked; each case also checks the ones after it
	switch (type.charAt(0)) {
	// For example, type "w" runs the write, execute and delete checks but not the read check. Any
	// false result reports the path as excluded.
	case 'r':
	    if (!Security.checkRead(path))
		return (true);
	case 'w':
	    if (!Security.checkWrite(path))
		return (true);
	case 'x':
	    if (!Security.checkExecute(path))
		return (true);
	case 'd':
	    if (!Security.checkDelete(path))
		return (true);
	    break;
	// An unknown first letter checks nothing, and the path counts as not excluded.
	default:
	    break;
	}

	return (false);
    }
}
