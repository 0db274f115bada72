/*
 * Enforces a file, process, network and window policy as a Java SecurityManager, with every
 * permission taken from the MotSecPolicy loaded when the object is built. The constructor prepares
 * two path lists. xlist holds the normalized exclude prefixes from the policy, plus drive-less
 * copies. alist holds allowed roots taken from the second interpreter argument and their canonical
 * forms. The path-based read, write and delete checks consult alist through tstAlist, then mPath,
 * then a global policy flag, and finally checkXlist, which throws when a resolved path falls under
 * an excluded prefix. Resolving a path calls back into checkRead, so the internalCheck
 * thread-local lets those nested calls through.
 */
package com.valralia.JSInterp;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Vector;

public class sm extends SecurityManager implements MotSecInterface  {
    private String[] xlist;
    private String[] alist;
    private boolean is_globalWrite;
    private boolean is_globalRead;
    private boolean is_globalDelete;
    private boolean is_globalExec;
    private boolean is_globalUI;
    private boolean is_globalNet;

    /**
     * Set to TRUE only around the getValidPath calls in checkXlist and tstAlist. File.exists
     * inside getValidPath calls checkRead, and checkRead returns at once while this is non-null,
     * so resolution does not recurse into the policy. It is per thread so one check cannot open
     * reads for another, and the catch blocks clear it again after a failure.
     */
    private ThreadLocal internalCheck = new ThreadLocal();
    private boolean is_non_system_classes=false;
    private boolean is_native_classes=false;

    private boolean isWindows = false;

    String MotivePath = null;
    Path mPath = null;

    /**
     * Policy read by every check below; it is assigned only in the constructor.
     */
    MotSecPolicy crtpolicy;

    public void dump()
    {
        crtpolicy.dumpPolicy();
    }

    /**
     * Order matters here: isWindows must be known before mPath is built and before either list is
     * normalized, and crtpolicy must exist before its FileExcludePath is copied.
     */
    public sm(String defaultExclude, String FastCodeID)
    {
        String SML_filename;

        if (System.getProperty("java.vendor").startsWith("Microsoft"))
            isWindows = true;

        MotivePath=System.getProperty("motive.installpath");
        mPath = new Path(MotivePath, isWindows, true);

        SML_filename =MotivePath+File.separator+"log"+File.separator+"de_secmgr.log";

        try {
            crtpolicy = new MotSecPrefs().read();
         }catch (Exception e){
            // the default level: every right off, as for keys absent from motprefs
            crtpolicy = new MotSecPolicy();
            crtpolicy.GlobalExec = crtpolicy.GlobalNet = crtpolicy.GlobalUI = crtpolicy.GlobalDialog = false;
            crtpolicy.GlobalWrite = crtpolicy.GlobalRead = crtpolicy.GlobalDelete = crtpolicy.JDirect = false;
            crtpolicy.RegGlobalRead = crtpolicy.RegGlobalWrite = crtpolicy.RegGlobalDelete = crtpolicy.ExternalClasses = false;
            System.out.println("Failed to read motprefs. Setting security to a default level");
            System.out.println("Failed to read motprefs : " + e);
            e.printStackTrace(System.out);
        }

        SMLog.log.println("SecurityManager logging enabled");

        //
        // Copy file exclude list.
        //

        int xln = crtpolicy.FileExcludePath.length;
        xlist = new String[xln];

        // handle both c:\xxx and c:/xxx entries
        Vector addEntries = new Vector();
        // On Windows, an entry given as c:\temp\secret becomes c:/temp/secret and also adds
        // /temp/secret, so a path written without its drive letter still matches. An entry of
        // three characters or fewer, such as c:/, gets no drive-less copy.
        for (int ix=0; ix<xlist.length; ix++){
            xlist[ix] = crtpolicy.FileExcludePath[ix].replace('\\', '/');
            if (isWindows)
                xlist[ix] = xlist[ix].toLowerCase();
            if (xlist[ix].length() > 3 && xlist[ix].charAt(1) == ':')
                addEntries.addElement(xlist[ix].substring(2));
        }
        // Drive-less copies are appended after the original entries, so xlist length is the policy
        // count plus the number of drive entries.
        if (addEntries.size() > 0){
            String[] newxlist = new String[xlist.length+addEntries.size()];
            System.arraycopy(xlist, 0, newxlist, 0, xlist.length);
            int n=xlist.length;
            for (int i=0; i<addEntries.size(); i++)
                newxlist[n+i] = (String)addEntries.elementAt(i);
            xlist = newxlist;
        }

        //
        // Copy allowed list.  Add canonical path for both windows and unix
        //
        Vector tlist = new Vector(2);
        String topDir;

        //handle relative directory : on Windows

        if (JS.argv.length>1)
            topDir= ((String)JS.argv.get(1)).replace('\\', '/');
        else
            topDir="";
        if (isWindows)
           topDir=topDir.toLowerCase();
        if (topDir.length()>0)
            tlist.addElement(topDir);


        // On non-Windows systems the canonical form of the root is added as well, so a root
        // written with relative or Windows-style parts still matches resolved paths.
        if (!isWindows && topDir.length()>0){//if running on unix but based on windows scripts, resolve the relative path
            File ourTopDir = new File(topDir);
            try {
                tlist.addElement(ourTopDir.getCanonicalPath());
            } catch (IOException ex) {
                SMLog.log.println("Error resolving path : "+topDir);
            }
        }

        if (defaultExclude !=null)
            if (isWindows)
                defaultExclude.toLowerCase();


        // amin is fixed before the loop so that entries appended inside it are not revisited; each
        // original entry adds at most one canonical variant, normalized like xlist on Windows.
        int amin = tlist.size();
        for (int i=0; i<amin; ++i) {
            // add the canonical form of each entry if it differs
            try{
                String tmp = (String)tlist.elementAt(i);
                File td = new File(tmp);
                String cannon = td.getCanonicalPath();
                if (!tmp.equals(cannon)){
                    if (isWindows)
                        tlist.addElement(cannon.toLowerCase().replace('\\', '/'));
                    else
                        tlist.addElement(cannon);
                    }
            }
            catch(Throwable te){
                // Just ignore. We've already added the original.
            }
        }

        // alist is not changed after this point; tstAlist only reads it.
        alist = new String[tlist.size()];
        tlist.copyInto(alist);


        // dumpPolicy returns the policy as text, which is written to the security log.
        String MotPrefs = crtpolicy.dumpPolicy();
        SMLog.log.println(MotPrefs);
    }

    /**
     * Joins xlist with one entry per line, each followed by a newline; an empty list gives an
     * empty string.
     */
    public String getExList()
    {
        StringBuffer exList = new StringBuffer();
            for (int i=0;i<xlist.length;i++)
                {
                    exList.append(xlist[i]);
                    exList.append("\n");
                }

        return exList.toString();
    }

    public int getExListlength()
    {
        return xlist.length;
    }

    /**
     * Check for excluded file.
     * @param segFileName The filename.
     * @return True if the file is on the excluded list.
     */
    public boolean isExcluded(String segFileName)
    {
        if (segFileName==null) return false;

        // Anything mPath.isSubdir accepts is never reported as excluded, whatever xlist holds.
        if (mPath.isSubdir(segFileName)) return false;

        String p;

        p=segFileName.trim();
        // Only the text before the first blank is tested, so for c:/tools/run.exe -x only
        // c:/tools/run.exe is checked.
        int blankIdx=p.indexOf(" ");

        if (blankIdx!=-1) // only the part before the first blank is checked
           p=p.substring(0,blankIdx);

        // checkXlist reports exclusion by throwing, and any Throwable counts as excluded,
        // including a failure to resolve the path.
        try {
            checkXlist(p);
        } catch (Throwable e) {
            return true;
        }

        return false;
    }

    /**
     * Walks up the parent chain until an existing path is found and returns its canonical form.
     * For /a/b/new.txt where only /a exists, it returns the canonical /a. It returns null when no
     * ancestor exists, such as a bare name that does not exist.
     */
    private String getValidPath(String path)throws IOException
    {
        File f=new File(path);
        if(!f.exists()){ // go up until find existing path
             String Parent=f.getParent();
             if (Parent==null) return null;
             return getValidPath(Parent);
        }
        else
             return f.getCanonicalPath();

    }
    
    /**
     * Cross check s against contents of xlist.  If the file resides
     * in the list, then throw an exception.
     */
    private void checkXlist(String s)
    {
        // Separators are converted to the platform's form before resolving, then back to '/' (and
        // lowercased on Windows) so the result compares like the normalized xlist entries.
        try {
           String tmp;

            if (JS.is_debug) SMLog.log.println("inside checkxlist with "+s);
            if (isWindows){
                tmp=s.replace('/','\\');
             }
            else{
                tmp=s.replace('\\','/');
            }
            internalCheck.set(Boolean.TRUE);
            String Path=getValidPath(tmp);
            internalCheck.set(null);
            // When no part of the path exists, the original string is compared as given.
            if (Path!=null) s=Path;

            s = s.replace('\\','/');
            if (isWindows) s=s.toLowerCase();

            for (int idx = 0; idx < xlist.length; idx++) {
                if (JS.is_debug) SMLog.log.println("exclude: "+xlist[idx]+ " current file is "+s);
                // A prefix counts only at a path boundary. With the entry /etc, both /etc and
                // /etc/passwd throw, while /etcetera is allowed.
                if (s.startsWith(xlist[idx])) {
                        int len=xlist[idx].length();
                        if ( (s.length() > len)&&(s.charAt(len) != '/') ) {
                            if (JS.is_debug) SMLog.log.println("Allowing access to "+s);
                        }else{ //it is excluded
                            SMLog.log.println("Excluded file "+s+ " with entry "+ xlist[idx]);
                            throw new SecurityException("on exclude list: " + s);

                        }
                }
            }



        } catch (Throwable f) {
            internalCheck.set(null);
            throw new SecurityException("Could not verify access privilege");
        }
    }

    /**
     * Returns true when s lies under an allowed root. Any exception results in false, so the
     * caller goes on to the stricter checks.
     */
    private boolean tstAlist(String s)
    {
        try {
            SMLog.log.println("is file in allowed list: "+s);
            File fdir = new File(s);
            String fname = s;

            // A name with no parent, such as data.txt, is always allowed; .. is kept out of this
            // shortcut because it leaves the current directory.
            if (fdir.getParent() == null && !s.trim().equals("..")) {
               //Allowed all relative directories
               SMLog.log.println("Relative directory OK");
               return true;
            }

            String tmp=null;
             if (isWindows)
                tmp = fname.replace('/', '\\');
            else
                tmp = fname.replace('\\', '/');

            internalCheck.set(Boolean.TRUE);
            String segfile=getValidPath(tmp);
            internalCheck.set(null);
            // A path with no existing ancestor is compared in its raw form.
            if (segfile==null) {
                SMLog.log.println("non-existant path OK");
            }
            else
                fname=segfile;

             if (isWindows)
                fname=fname.toLowerCase();

            String tlname = fname.replace('\\', '/');
            SMLog.log.println("compare alist to: "+ tlname);
            for (int idx = 0; idx < alist.length; idx++) {
                if (JS.is_debug) SMLog.log.println("allow: "+alist[idx]);
                if (isUnder(tlname, alist[idx])) {
                    if (JS.is_debug) SMLog.log.println("SM: overriding access to " + alist[idx]);
                    return true;
                }
            }
        } catch (Throwable e) { internalCheck.set(null); }
        return false;
    }

    /**
     * Like the exclude match, this requires a boundary: base /opt/run accepts /opt/run and
     * /opt/run/a but not /opt/runner. An empty base accepts every path, and a base ending in '/'
     * accepts any continuation.
     */
    private static boolean isUnder(String path, String base)
    {
        if (!path.startsWith(base)) return false;
        int len = base.length();
        return len == 0 || path.length() == len
            || base.charAt(len - 1) == '/' || path.charAt(len) == '/';
    }

    public void checkCreateClassLoader()
    {
	    SMLog.log.println("checkCreateClassLoader");
    }

    public void checkAccess(Thread g) {

    }

    public void checkAccess(ThreadGroup g)
    {
	    SMLog.log.println("checkAccess: "+g);
    }

    public void checkExit(int status)
    {
	    SMLog.log.println("checkExit: "+status);
    }

    /**
     * Filter exec requests.
     */
    public void checkExec(String cmd)
    {
        SMLog.log.println("checkExec: "+cmd);
        // Commands accepted by mPath.isSubdir skip both the GlobalExec flag and the exclude list.
        if (mPath.isSubdir(cmd)) return;
        if (!crtpolicy.GlobalExec) {
          SMLog.log.println("no global exec access: " + cmd);
          throw new SecurityException("no global exec access: " + cmd);
        }

        // The whole command string, arguments included, is resolved by walking up parents until an
        // existing path is found.
        checkXlist(cmd);
    }

    public void checkLink(String lib)
    {
	    SMLog.log.println("checkLink: "+lib);
    }

    /**
     * Check for global read access.
     */
    public void checkRead(FileDescriptor fd)
    {
          // Descriptor reads depend only on GlobalRead; there is no path to test.
          SMLog.log.println("checkRead fd" + fd.toString());
          if (!crtpolicy.GlobalRead) {
              SMLog.log.println("no global read access ");
              throw new SecurityException("no global read access ");
          }
    }

    /**
     * Filter file read requests.
     */
    public void checkRead(String f)
    {
        // Nested reads made while resolving a path inside checkXlist or tstAlist are let through
        // here.
        if (internalCheck.get() != null) {
	        SMLog.log.println("resolving path name "+f);
            return;
        }

        if (JS.is_debug) SMLog.log.println("SM: reading file: "+f);
            SMLog.log.println("checkRead: "+f);

        // Allowed roots win before mPath and before the global flag, so they stay readable even
        // when GlobalRead is off.
        if (tstAlist(f)) {
            return;
        }

        if (mPath.isSubdir(f)) return;

        if (!crtpolicy.GlobalRead) {
            SMLog.log.println("no global read access: " + f);
            throw new SecurityException("no global read access: " + f);
        }

        // Reached only with GlobalRead on; the exclude list can still refuse the path.
        checkXlist(f);
    }

    /**
     * Filter file read requests (with context).
     */
    public void checkRead(String f,Object context)
    {
        checkRead(f);
    }

    /**
     * Check for global write access.
     */
    public void checkWrite(FileDescriptor fd)
    {
        // Descriptor writes depend only on GlobalWrite.
        SMLog.log.println("checkWrite fd: "+fd);
        if (!crtpolicy.GlobalWrite) {
            SMLog.log.println("no global write access ");
            throw new SecurityException("no global write access ");
        }
    }

    /**
     * Filter file writing requests.
     */
    public void checkWrite(String f)
    {

	    SMLog.log.println("checkWrite: "+f);
        if (JS.is_debug) SMLog.log.println("checkWrite: "+f);
        if (tstAlist(f)) return;

		// mPath.canWrite can grant access before the other checks run.
		if(mPath.canWrite(f))
			return;
        // A path mPath.isSubdir accepts but that canWrite refused is denied, even when GlobalWrite
        // is on.
        if (mPath.isSubdir(f)) {
          SMLog.log.println("no write access: " + f);
          throw new SecurityException("no write access: " + f);
        }

        if (!crtpolicy.GlobalWrite) {
          SMLog.log.println("no global write access: " + f);
          throw new SecurityException("no global write access: " + f);
        }

        checkXlist(f);
    }

    /**
     * Filter file deletion requests.
     */
    public void checkDelete(String f)
    {
	    SMLog.log.println("checkDelete: "+f);
        if (tstAlist(f)) return;
		// Delete follows the same order as write: allowed roots, then mPath.canDelete, then a
		// refusal inside mPath's subdir, then GlobalDelete and the exclude list.
		if(mPath.canDelete(f))
			return;
        if (mPath.isSubdir(f)) {
          SMLog.log.println("no delete access: " + f);
          throw new SecurityException("no delete access: " + f);
        }

        if (!crtpolicy.GlobalDelete) {
          SMLog.log.println("no global delete access: " + f);
          throw new SecurityException("no global delete access: " + f);
        }

        checkXlist(f);
    }

    /**
     * Filter connection requests.  Allowed only with global net access.
     */
    public void checkConnect(String host, int port)
    {
	    // Host and port are ignored; only GlobalNet decides.
	    SMLog.log.println("checkConnect");
        if (!crtpolicy.GlobalNet) {
          SMLog.log.println("no global net access ");
          throw new SecurityException("no global net access ");
        }
    }

    /**
     * Filter connection requests (with execution context).
     */
    public void checkConnect(String host, int port, Object context)
    {
	    // The context is ignored; this decides exactly like the two-argument form.
	    SMLog.log.println("checkConnect");
        if (!crtpolicy.GlobalNet) {
          SMLog.log.println("no global net access ");
          throw new SecurityException("no global net access ");
        }
    }

    /**
     * Filter listen requests.
     */
    public void checkListen(int port)
    {
	    // Listening uses the same GlobalNet flag as outgoing connections, for any port.
	    SMLog.log.println("checkListen");
        if (!crtpolicy.GlobalNet) {
          SMLog.log.println("no global net access ");
          throw new SecurityException("no global net access ");
        }
    }

    /**
     * Filter accept connects.
     */
    public void checkAccept(String host, int port)
    {
	    // Accepted connections are allowed or refused as a whole by GlobalNet; the remote host
	    // plays no part.
	    SMLog.log.println("checkAccept");
        if (!crtpolicy.GlobalNet) {
          SMLog.log.println("no global net access ");
          throw new SecurityException("no global net access ");
        }
    }

    public void checkMulticast(InetAddress addr)
    {
	    // Both multicast forms are governed by GlobalNet alone; the address and ttl are ignored.
	    SMLog.log.println("checkMulticast");
        if (!crtpolicy.GlobalNet) {
          SMLog.log.println("no global net access ");
          throw new SecurityException("no global net access ");
        }
    }

    public void checkMulticast(InetAddress addr, byte ttl)
    {
	    SMLog.log.println("checkMulticast");
        if (!crtpolicy.GlobalNet) {
          SMLog.log.println("no global net access ");
          throw new SecurityException("no global net access ");
        }
    }

    public void checkPropertiesAccess()
    {
	    SMLog.log.println("checkPropertiesAccess");
    }

    /**
     * Every single property lookup is allowed, without logging.
     */
    public void checkPropertyAccess(String key)
    {

    }

    public void checkPropertyAccess(String key, String literalname)
    {
        SMLog.log.println("checkPropertyAccess: "+key+"  = "+literalname);
    }

    /**
     * Governed by GlobalDialog rather than GlobalUI. When access is denied this throws instead of
     * returning false.
     */
    public boolean checkTopLevelWindow(Object window)
    {
	SMLog.log.println("checkTopLevelWindow");
         if (!crtpolicy.GlobalDialog) {
          SMLog.log.println("no global UI access ");
          throw new SecurityException("no global UI access ");
        }
        return true;
    }

    public void checkPrintJobAccess()
    {
	SMLog.log.println("checkPrintJobAccess");
    }

    public void checkSystemClipboardAccess()
    {
	SMLog.log.println("checkSystemClipboardAccess");
    }

    public void checkAwtEventQueueAccess()
    {
	SMLog.log.println("checkAwtEventQueueAccess");
    }

    public void checkPackageAccess(String pkgname)
    {
        SMLog.log.println("checkPackageAccess: "+pkgname);
    }

    public void checkPackageDefinition(String pkgname)
    {
        SMLog.log.println("checkPackageDefinition: "+pkgname);
    }

    public void checkSetFactory()
    {
	SMLog.log.println("checkSetFactory");
    }

    /**
     * Reflective member access is allowed with no check.
     */
    public void checkMemberAccess(Class clazz, int which)
    {

    }

    public void checkSecurityAccess(String tag)
    {
	SMLog.log.println("checkSecurityAccess: "+tag);
    }

    /**
     * Returns the JDirect flag as it stands.
     */
    public boolean get_is_native_classes(){

        if (!crtpolicy.JDirect)
            return false;
        else
            return true;
    }

    /**
     * Throws whenever ExternalClasses is off, whatever the name; nothing is logged.
     */
    public void checkNonSystemClass(String name)
    {
        if (!crtpolicy.ExternalClasses) {
                throw new SecurityException("no non-system Java access: " + name);

        }

    }

    /**
     * Uses the same JDirect flag as checkNativeAccess.
     */
    public void checkNativeClass(String name){
        if (!crtpolicy.JDirect){
            throw new SecurityException("Only fully trusted classes can have native methods: " + name);
        }
    }

    /**
     * Unlike the check methods above, these accessors only report a policy flag and never throw.
     */
    public boolean checkGUIAccess(){
        return crtpolicy.GlobalUI;
    }

    public boolean checkDialogAccess(){
        return crtpolicy.GlobalDialog;
    }

    public boolean checkActiveXScripting(){
        return crtpolicy.ActiveXScripting;
    }

    public boolean checkGlobalRead(){
        return crtpolicy.GlobalRead;
    }

    public boolean checkGlobalWrite(){
        return crtpolicy.GlobalWrite;
    }

    public boolean checkGlobalDelete(){
        return crtpolicy.GlobalDelete;
    }

    public boolean checkGlobalExec(){
        return crtpolicy.GlobalExec;
    }

    public boolean checkNetAccess(){
        return crtpolicy.GlobalNet;
    }

       public boolean checkRegGlobalRead(){
        return crtpolicy.RegGlobalRead;
    }

    public boolean checkRegGlobalWrite(){
        return crtpolicy.RegGlobalWrite;
    }

    public boolean checkRegGlobalDelete(){
        return crtpolicy.RegGlobalDelete;
    }

    public boolean checkNativeAccess(){
        return crtpolicy.JDirect;
    }

    public boolean checkClassAccess(){
        return crtpolicy.ExternalClasses;
    }

    /**
     * Returns false when file resolves to an excluded entry, to any directory above it, or to
     * anything below it. For the entry /etc/secret, the list holds /, /etc and /etc/secret, so
     * searching / or /etc is refused too.
     */
    public boolean checkSearch(String file)
    {
    try {
        File f = new File(file);
        String s = f.getCanonicalPath().replace('\\', '/');
        if (isWindows) s = s.toLowerCase();

        for (int i = 0; i < xlist.length; ++i) {
        Vector els = new Vector();
        // The loop collects each prefix ending just before a '/'; a leading '/' is stored as the
        // root itself.
        int end = xlist[i].indexOf('/', 0);

        while (end >= 0) {
            if (end == 0)
            els.addElement("/");
            else
            els.addElement(xlist[i].substring(0, end));
            end = xlist[i].indexOf('/', end + 1);
        }
        els.addElement(xlist[i]);
        for (int j = 0; j < els.size(); ++j) {
            if (s.equals((String)els.elementAt(j)))
            return false;
        }
        // The trailing '/' keeps /etc/secretive from matching the entry /etc/secret.
        String tmp = xlist[i] + "/";
        if (s.startsWith(tmp))
            return false;
        }
        return true;
    } catch (SecurityException e) {
        return false;
    } catch (IOException e) {
        return false;
    }
    }
}
