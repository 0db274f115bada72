/*
 * Answers permission questions for the API from two sources that are read once, when the class
 * loads. The first is the installed SecurityManager. The second is that manager's global flags and
 * path exclusion list, used only if it also implements MotSecInterface. Each path check tests the
 * matching global flag, then the exclusion list, then the standard SecurityManager method, and
 * turns a SecurityException into false. The Is... getters only report the cached flags, which
 * nothing changes after class loading.
 */
package com.valralia.api.unix;

import com.valralia.JSInterp.MotSecInterface;

/**
 * Implement quick access security controls
 * 
 */
public class Security {
    /**
     * Captured once, so a manager installed later is not seen by these checks.
     */
    static SecurityManager sm;

    /**
     * The same object as sm when it implements MotSecInterface, and null otherwise.
     */
    static MotSecInterface msm;

    private static boolean GlobalRead = true;

    private static boolean GlobalWrite = true;

    private static boolean GlobalDelete = true;

    private static boolean GlobalExec = true;

    private static boolean GlobalNet = true;

    private static boolean GlobalUI = true;

    private static boolean GlobalDialog = true;

    private static boolean ExternalClasses = true;

    private static boolean CanJNI = true;

    /**
     * The only flag that defaults to false, so without a MotSecInterface manager
     * IsAllGlobalAccessAllowed returns false.
     */
    private static boolean ActiveXScripting = false;

    // global permissions come from the installed security manager, if it is ours
    static {
	sm = System.getSecurityManager();
	// A manager that does not implement MotSecInterface leaves msm null and the default flags.
	if (sm instanceof MotSecInterface)
	    msm = (MotSecInterface) sm;
	if (msm != null) {
	    GlobalRead = msm.checkGlobalRead();
	    GlobalWrite = msm.checkGlobalWrite();
	    GlobalDelete = msm.checkGlobalDelete();
	    GlobalExec = msm.checkGlobalExec();
	    GlobalNet = msm.checkNetAccess();
	    GlobalUI = msm.checkGUIAccess();
	    GlobalDialog = msm.checkDialogAccess();
	    ExternalClasses = msm.checkClassAccess();
	    CanJNI = msm.checkNativeAccess();
	    ActiveXScripting = msm.checkActiveXScripting();
	}
    }

    private Security() {
    }

    /**
     * A false global flag answers before the exclusion list or the manager is consulted. With
     * neither manager present, every path is readable.
     */
    public static boolean checkRead(String path) {
	if (!GlobalRead)
	    return (false);

	try {
	    if (msm != null)
		if (msm.isExcluded(path))
		    return (false);
	    if (sm != null)
		sm.checkRead(path);
	} catch (SecurityException sEx) {
	    return (false);
	}

	return (true);
    }

    public static boolean checkWrite(String path) {
	if (!GlobalWrite)
	    return (false);

	try {
	    if (msm != null)
		if (msm.isExcluded(path))
		    return (false);
	    if (sm != null)
		sm.checkWrite(path);
	} catch (SecurityException sEx) {
	    return (false);
	}

	return (true);
    }

    public static boolean checkDelete(String path) {
	if (!GlobalDelete)
	    return (false);

	try {
	    if (msm != null)
		if (msm.isExcluded(path))
		    return (false);
	    if (sm != null)
		sm.checkDelete(path);
	} catch (SecurityException sEx) {
	    return (false);
	}

	return (true);
    }

    public static boolean checkExecute(String path) {
	if (!GlobalExec)
	    return (false);

	try {
	    if (msm != null)
		if (msm.isExcluded(path))
		    return (false);
	    if (sm != null)
		sm.checkExec(path);
	} catch (SecurityException sEx) {
	    return (false);
	}

	return (true);
    }

    /**
     * No global flag applies here; only the exclusion list can refuse. A SecurityException from it
     * is ignored, and the result is true.
     */
    public static boolean checkCreate(String path) {
	try {
	    if (msm != null)
		if (msm.isExcluded(path))
		    return (false);
	} catch (SecurityException sEx) {
	}

	return (true);
    }

    /**
     * Returns true for any path, without a check.
     */
    public static boolean checkStat(String path) {
	return (true);
    }

    public static boolean checkJNI() {
	if (!CanJNI)
	    return (false);

	try {
	    if (sm != null) {
		// Asks whether the "mapapi" native library may be linked. With no manager, only the cached
		// flag decides.
		sm.checkLink("mapapi");
	    }
	    return (true);
	} catch (SecurityException sEx) {
	    return (false);
	}

    }

    /**
     * The global network flag is tested before the manager is asked about this host and port.
     */
    public static boolean checkClientNetwork(String host, int port) {
	if (!GlobalNet)
	    return (false);
	try {
	    if (sm != null)
		sm.checkConnect(host, port);
	    return (true);
	} catch (SecurityException sEx) {
	    return (false);
	}
    }

    /**
     * Works like the client check, but uses the manager's listen check for the port.
     */
    public static boolean checkServerNetwork(int port) {
	if (!GlobalNet)
	    return (false);
	try {
	    if (sm != null)
		sm.checkListen(port);
	    return (true);
	} catch (SecurityException sEx) {
	    return (false);
	}
    }

    public static boolean IsAllGlobalAccessAllowed() {
	// True only when all ten cached flags are true.
	if (!(IsGlobalFileReadAllowed() && IsGlobalFileWriteAllowed() && IsGlobalFileDeleteAllowed()
		&& IsGlobalFileExecAllowed() && IsNetAccessAllowed() && IsUIAccessAllowed()
		&& IsDialogAccessAllowed() && IsClassAccessAllowed() && IsNativeAccessAllowed() && IsActiveXAccessAllowed()))
	    return (false);

	return (true);
    }

    public static boolean IsAllGlobalFileAccessAllowed() {
	// Covers only the four file flags: read, write, delete and execute.
	if (!(IsGlobalFileReadAllowed() && IsGlobalFileWriteAllowed() && IsGlobalFileDeleteAllowed()
		&& IsGlobalFileExecAllowed()))
	    return (false);

	return (true);
    }

    public static boolean IsGlobalFileReadAllowed() {
	return (GlobalRead);
    }

    public static boolean IsGlobalFileWriteAllowed() {
	return (GlobalWrite);
    }

    public static boolean IsGlobalFileDeleteAllowed() {
	return (GlobalDelete);
    }

    public static boolean IsGlobalFileExecAllowed() {
	return (GlobalExec);
    }

    public static boolean IsNetAccessAllowed() {
	return (GlobalNet);
    }

    public static boolean IsUIAccessAllowed() {
	return (GlobalUI);
    }

    public static boolean IsDialogAccessAllowed() {
	return (GlobalDialog);
    }

    public static boolean IsClassAccessAllowed() {
	return (ExternalClasses);
    }

    public static boolean IsNativeAccessAllowed() {
	return (CanJNI);
    }

    public static boolean IsActiveXAccessAllowed() {
	return (ActiveXScripting);
    }
}
