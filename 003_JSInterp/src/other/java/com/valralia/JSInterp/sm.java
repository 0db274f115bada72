/*
 * Enforces a file, exec, network and UI policy as a SecurityManager and logs each check to a
 * PrintWriter. The constructor loads the policy object, a list of excluded path prefixes and a
 * list of allowed path prefixes; the check methods then consult them. File reads, writes and
 * deletes go through the same order: the allow list first, then the install tree through Path,
 * then the matching global policy flag, and last the exclude list. Paths are compared after
 * converting to forward slashes, and also lowercased when isWindows is set. A per-thread flag
 * marks the nested checkRead calls that path canonicalization itself triggers, so those calls
 * return at once instead of recursing.
 */
package com.valralia.JSInterp;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.StringTokenizer;
import java.util.Vector;

public class sm extends SecurityManager implements MotSecInterface
{
/**
 * Opened with autoflush in the constructor; if the log file cannot be opened it falls back to a
 * null writer, so it is never null once construction ends.
 */
PrintWriter pout;
/**
 * Entries use forward slashes and are lowercased when isWindows is set; an entry with a drive
 * letter is followed by a copy without it.
 */
private String[] xlist;         //List of exclusions
private String[] alist;         //List of overriding permissions
private boolean is_globalWrite, is_globalRead, is_globalDelete, is_globalExec,
                is_globalUI, is_globalNet;
/**
 * Holds TRUE only while getValidPath runs, and checkRead returns early while it is set; both the
 * normal path and the catch blocks reset it to null, or every later read on that thread would skip
 * its checks.
 */
private ThreadLocal internalCheck=new ThreadLocal(); 
private boolean is_non_system_classes=false; 
private boolean is_native_classes=false; 
private boolean isWindows=false;
String MotivePath = null;       //The Motive install path as seen from the JVM
/**
 * Decides which paths lie in the install tree (isSubdir) and which of them may be written or
 * deleted there.
 */
Path mPath=null;
/**
 * Holds the flags that most checks read; if the prefs file cannot be read, the constructor
 * switches every flag off.
 */
MotSecPolicy crtpolicy;

public void checkAwtEventQueueAccess(){
        pout.println("checkAwtEventQueueAccess");
}

/**
 * Each network hook follows this pattern: log, then refuse only when GlobalNet is off, with no
 * filtering by host or port.
 */
public void checkConnect(String s, int i){
        pout.println("checkConnect");
        if (!crtpolicy.GlobalNet){
                pout.println("no global net access ");
                throw new SecurityException("no global net access ");
        }
}

public void checkCreateClassLoader(){
        pout.println("checkCreateClassLoader");
}

public void checkListen(int i){
        pout.println("checkListen");
        if (!crtpolicy.GlobalNet){
                pout.println("no global net access ");
                throw new SecurityException("no global net access ");
        }
}

public void checkMulticast(InetAddress i){
        pout.println("checkMulticast");
        if (!crtpolicy.GlobalNet){
                pout.println("no global net access ");
                throw new SecurityException("no global net access ");
        }
        }

public void checkMulticast(InetAddress i, byte ttl){
        pout.println("checkMulticast");
        if (!crtpolicy.GlobalNet){
                pout.println("no global net access ");
                throw new SecurityException("no global net access ");
        }
        }

public void checkPrintJobAccess() {
    pout.println("checkPrintJobAccess");
    }

public void checkSetFactory() {
    pout.println("checkSetFactory");
    }

public void checkSystemClipboardAccess() {
    pout.println("checkSystemClipboardAccess");
    }

public void checkPropertiesAccess() {
        pout.println("checkPropertiesAccess");
        }

/**
 * Reports the flag rather than throwing, for callers that only need to ask.
 */
public boolean checkDialogAccess() {
        return crtpolicy.GlobalDialog;
        }

public void checkPackageDefinition(String s) {
        pout.println("checkPackageDefinition: " + s);
        }

/**
 * Single-argument property reads are neither logged nor refused.
 */
public void checkPropertyAccess(String prop) {
}

public void checkPropertyAccess(String prop, String val) {
        pout.println("checkPropertyAccess: "+prop + "  = " + val);
}

public boolean checkNetAccess() {
        return crtpolicy.GlobalNet;
        }

public boolean checkRegGlobalRead() {
        return crtpolicy.RegGlobalRead;
        }

public boolean checkRegGlobalWrite() {
        return crtpolicy.RegGlobalWrite;
        }

public boolean checkRegGlobalDelete() {
        return crtpolicy.RegGlobalDelete;
        }

public boolean checkActiveXScripting() {
        return crtpolicy.ActiveXScripting;
}


/** Throws a SecurityException if the path lies on the exclude list **/

private void checkXlist(String pn)
{
// The whole body sits in the try, so any Throwable, including the exclude-list exception below,
// reaches the caller as the generic "Could not verify access privilege" message. Prefix matching
// stops at a separator: with entry "/etc", both "/etc" and "/etc/passwd" throw, but "/etcetera/x"
// passes because the character after the prefix is not '/'.
try {
  if (JS.is_debug) JS.println("inside checkxlist with "+pn);
  //first canonicalize the pathname
  String norm;
  if (isWindows==true)
  norm = pn.replace('/','\\');
  else norm = pn.replace('\\','/');
  internalCheck.set(Boolean.TRUE);
  String canon=getValidPath(norm);
  internalCheck.set(null);
  // getValidPath returns null when no ancestor of the path exists, so the raw string is compared
  // instead.
  if (canon==null) canon=pn;
  String cpath=canon.replace('\\','/');
  // Lowercased to match the exclude entries, which the constructor also lowercases.
  if (isWindows == true) cpath = cpath.toLowerCase();
  for (int i = 0; i < xlist.length; i++) {
    if (JS.is_debug) JS.println("exclude: "+xlist[i]+ " current file is "+cpath);
    if (cpath.startsWith(xlist[i])) {
      int len=xlist[i].length();
      if (cpath.length()>len && cpath.charAt(len)!='/') {
        if (JS.is_debug) JS.println("Allowing access to "+cpath);
        continue;
      }
      pout.println("on exclude list: "+canon);
      throw new SecurityException("on exclude list: "+canon);
    }
  }
  } 
  catch (Throwable t) {internalCheck.set(null); throw new SecurityException("Could not verify access privilege");}
  
}

/**
 * Reflective member access is always allowed.
 */
public void checkMemberAccess(Class clazz, int which) {
        ;
}

public void checkSecurityAccess(String target) {
        pout.println("checkSecurityAccess: " + target);
}

public void checkPackageAccess(String pkg) {
        pout.println("checkPackageAccess: " + pkg);
}

public boolean checkGlobalExec() {
        return crtpolicy.GlobalExec;
        }

public boolean checkGlobalDelete() {
        return crtpolicy.GlobalDelete;
        }

public boolean checkGlobalWrite() {
        return crtpolicy.GlobalWrite;
        }

public boolean checkGlobalRead() {
        return crtpolicy.GlobalRead;
        }

public boolean checkNativeAccess() {
        return crtpolicy.JDirect;
        }

public boolean checkClassAccess() {
        return crtpolicy.ExternalClasses;
        }
     

public boolean get_is_native_classes(){
  if (!crtpolicy.JDirect) {
    return false;
  } else return true;
}

public void checkNonSystemClass(String cname){
  if (!crtpolicy.ExternalClasses) {
    throw new SecurityException("no non-system Java access: "+cname);
   }
}

public void checkNativeClass(String cname){
  if (!crtpolicy.JDirect) {
    throw new SecurityException("Only fully trusted classes can have native methods: "+cname);
   }
}

public boolean checkGUIAccess(){
return crtpolicy.GlobalUI;
}

/**
 * Gated by GlobalDialog, not GlobalUI.
 */
public boolean checkTopLevelWindow(Object o) {
        pout.println("checkTopLevelWindow");
        if (!crtpolicy.GlobalDialog){
          pout.println("no global UI access ");
          throw new SecurityException("no global UI access ");
        }
        return true;
}

public void checkConnect(String s, int i, Object o) {
        pout.println("checkConnect");
        if (!crtpolicy.GlobalNet){
                pout.println("no global net access ");
                throw new SecurityException("no global net access ");
        }
}

/**
 * Any thread may be modified; only thread-group checks are logged.
 */
public void checkAccess(Thread t) {
}


public void checkAccess(ThreadGroup t) {
        pout.println("checkAccess: " + t);
}

public void checkExit(int code) {
        pout.println("checkExit: " + code);
}

/**
 * Programs inside the install tree skip both the GlobalExec flag and the exclude list. Here the
 * whole command string is checked, not just its first word as in isExcluded.
 */
public void checkExec(String prog) {
        pout.println("checkExec: " + prog);
        if (mPath.isSubdir(prog)) return;
        if (!crtpolicy.GlobalExec){
          pout.println("no global exec access: "+prog);
          throw new SecurityException("no global exec access: "+prog);
        }
        checkXlist(prog);
}


/* Tells whether the program path (first word of the command) is on the exclude list */
public boolean isExcluded(String prog) {
	//paths inside the Motive install are never excluded
        if (prog==null) return false; 
        // Keeps only the first word: "/usr/bin/tool -x" becomes "/usr/bin/tool".
        if (mPath.isSubdir(prog)) return false;
	String path=prog; 
	path=path.trim();
	int spx=path.indexOf(" ");
	if (spx!=-1) path=path.substring(0,spx); 

  // Any failure in checkXlist, not only an exclude match, counts as excluded.
  try {checkXlist(path);}
  catch (Throwable t) {return true;}
  return false;
}


public void checkLink(String lib) {
    pout.println("checkLink: " + lib);
}

public void checkRead(java.io.FileDescriptor fd) {
    pout.println("checkRead fd"+fd.toString());
      if (!crtpolicy.GlobalRead){
        pout.println("no global read access ");
        throw new SecurityException("no global read access ");
      }
}

/**
 * Returns false when the directory equals an exclude entry, equals any ancestor of one, or lies
 * inside one. This hides every step of the route to an excluded tree.
 */
public boolean checkSearch(String canonDir){
  try {
    //resolve potential '..' or links found in normalized path
    File currentdir = new File(canonDir); 
    String cpath = currentdir.getCanonicalPath().replace('\\','/');
    if (isWindows == true) cpath = cpath.toLowerCase();
    for (int i = 0; i < xlist.length; i++) {
    	Vector paths = new Vector();
        // For entry "/home/u" the list becomes "/", "/home" and "/home/u": a separator at index 0
        // adds the root, and later ones add each prefix.
        int sepx=xlist[i].indexOf('/',0);
        while (sepx>=0) {
          if (sepx==0) paths.addElement("/");
          else paths.addElement(xlist[i].substring(0,sepx));
          sepx=xlist[i].indexOf('/',sepx+1); 
        }
        paths.addElement(xlist[i]);
	int l,c; 
    	for (c=0,l=paths.size();c<l;++c) {
	    if (cpath.equals((String)paths.elementAt(c))) return false;
    	}

        if (cpath.startsWith(xlist[i]+"/")) return false;
    }
  } catch (SecurityException se) {
    return false; 
  }  catch (IOException e) {
    return false;
  }
  return true;
}

public void checkRead(String file) {
// Set only by tstAlist and checkXlist around canonicalization, so the File calls they make are not
// checked again.
if (internalCheck.get()!=null) { 
  JS.println("resolving path name "+file); 
  return;
}
if (JS.is_debug) JS.println("SM: reading file: "+file);
   pout.println("checkRead: " + file);
        // Because the allow list is tested first, it overrides both a global denial and the
        // exclude list.
        if (tstAlist(file)) return;
        if (mPath.isSubdir(file)) return;
        if (!crtpolicy.GlobalRead){
          pout.println("no global read access: " + file);
          throw new SecurityException("no global read access: " + file);
        }
        checkXlist(file);
}

/** Same check as checkRead(String); the context is ignored **/
public void checkRead(String file, Object o) {
        checkRead(file);
}

public void checkAccept(String host, int port) {
        pout.println("checkAccept");
        if (!crtpolicy.GlobalNet){
                pout.println("no global net access ");
                throw new SecurityException("no global net access ");
        }
}

public void checkWrite(String file) {
   pout.println("checkWrite: " + file);
   if (JS.is_debug) JS.println("checkWrite: " + file);
        if (tstAlist(file)) return;
        // Inside the install tree only paths that Path.canWrite approves are writable; the rest
        // are refused even when GlobalWrite is on.
        if (mPath.canWrite(file)) {
        	return;
        }
        if (mPath.isSubdir(file)) {
        	pout.println("no write access: " + file);
        	throw new SecurityException("no write access: " + file);
        }
        if (!crtpolicy.GlobalWrite){
          pout.println("no global write access: " + file);
          throw new SecurityException("no global write access: " + file);
        }
        checkXlist(file);
}

/**
 * Same order as checkWrite, with Path.canDelete deciding inside the install tree.
 */
public void checkDelete(String file) {
   pout.println("checkDelete: " + file);
        if (tstAlist(file)) return;
        if (mPath.canDelete(file)) return;
        if (mPath.isSubdir(file)) {
        	pout.println("no delete access: " + file);
        	throw new SecurityException("no delete access: " + file);
        }
        if (!crtpolicy.GlobalDelete){
          pout.println("no global delete access: " + file);
          throw new SecurityException("no global delete access: " + file);
        }
        checkXlist(file);
}

public void checkWrite(java.io.FileDescriptor fd) {
    pout.println("checkWrite fd: " + fd);
        if (!crtpolicy.GlobalWrite){
          pout.println("no global write access ");
          throw new SecurityException("no global write access ");
        }
}


//Check to see what to allow access, disregarding
// defined order.
//If any line among the list of access overrides
//return true.

private boolean tstAlist(String pn)
{
// Any failure clears the thread flag and yields false, so an error never grants an override.
try { 
  // A bare name such as "a.txt" has no parent, so it is made absolute to let getValidPath walk up
  // to the working directory.
  if (new File(pn).getParent()==null) {
    //a bare name lies in the current directory
    pn = new File(pn).getAbsolutePath();
  }
  String norm;
  if (isWindows==true)
  norm = pn.replace('/','\\');
  else norm = pn.replace('\\','/');
  internalCheck.set(Boolean.TRUE);
  String canon=getValidPath(norm);
  internalCheck.set(null);
  if (canon==null) canon=pn;
  if (isWindows == true) canon = canon.toLowerCase();
canon=canon.replace('\\','/');
        for (int i = 0; i < alist.length; i++) {
           if (JS.is_debug) JS.println("allow: "+alist[i]);
           int len=alist[i].length();
           // An allow entry matches only on a path boundary: "/data/in" matches "/data/in" and
           // "/data/in/x" but not "/data/inbox". An entry ending in "/" matches any path that
           // starts with it.
           if (canon.startsWith(alist[i]) && (canon.length()==len || canon.charAt(len)=='/' || alist[i].endsWith("/"))) {
           	if (JS.is_debug) JS.println ("SM: overriding access to "+alist[i]);
              return true;
           }
        }
} catch (Throwable t) {
  internalCheck.set(null);
}
return false;
}

// Canonical path of the nearest existing ancestor of the path, or null
private String getValidPath(String pn) throws IOException {
        // Recurses through parents until one exists: for "/a/b/new.txt" where only "/a" exists, it
        // returns the canonical path of "/a", so checks run against the deepest existing
        // directory.
        File f = new File(pn);
        if (!f.exists()) {
          String parent = f.getParent();
          if (parent == null) return null;
          return getValidPath(parent);
        }
        return f.getCanonicalPath();
}

public int getExListlength() {
        return xlist.length;
        }

/**
 * Joins the entries, each followed by a newline, including the last.
 */
public String getExList() {
        StringBuffer sb = new StringBuffer();
        int i;
        for (i=0 ; i < xlist.length; ++i) {
                sb.append(xlist[i]);
                sb.append("\n");
        }
        return sb.toString();
        }

  // constructor reads policy from file and sets up the paths to
  // exclude and the paths to allow
  //
  public sm(String motivepath, String motprefspath) {
  // Setting isWindows switches normalization to backslashes and turns on lowercasing throughout
  // the class.
  String vendor=System.getProperty("java.vendor");
  if (vendor.startsWith("Microsoft")) isWindows=true;
    
  MotivePath = System.getProperty("motive.installpath");
 
  mPath=new Path(MotivePath,isWindows,true);
  
  JS.println("sm using MotivePath = "+MotivePath); 
  //security manager log file location
  String secpolpath = MotivePath+File.separator+"log"+File.separator+"sm.out";
  if (JS.is_debug) JS.println("all:"+motivepath+" Mot"+motprefspath);
  
  // Opens the log with autoflush, so each line is written as soon as it is logged.
  try {
    pout=new PrintWriter(
          new FileOutputStream(secpolpath),true);} 
      catch (Exception exc) {JS.println("Cannot open pout"); pout=new PrintWriter(java.io.Writer.nullWriter());}
  
  pout.println("Motive SecurityManager started");
    try {
      MotSecPrefs secprefs = new MotSecPrefs(motprefspath);
      crtpolicy=secprefs.read();
      if (JS.is_debug) JS.println("Current Policy:\n"+crtpolicy);
    } catch (Exception e) {
            pout.println("Failed to read motprefs. Setting security to a default level");
      //the default level: every right off
      crtpolicy=new MotSecPolicy();
      crtpolicy.GlobalExec=crtpolicy.GlobalNet=crtpolicy.GlobalUI=crtpolicy.GlobalDialog=false;
      crtpolicy.GlobalWrite=crtpolicy.GlobalRead=crtpolicy.GlobalDelete=crtpolicy.JDirect=false;
      crtpolicy.RegGlobalRead=crtpolicy.RegGlobalWrite=crtpolicy.RegGlobalDelete=crtpolicy.ExternalClasses=false;
      System.out.println("Failed to read motprefs "+e);
    }
      
  //Add exclude tree to sm vector
     String elstr=null;
     // FileExcludePath holds one path per line; with it empty, xlist is an empty array, so exclude
     // loops do nothing.
     if (crtpolicy.FileExcludePath.length()>0) {
          int cx=0; 
          StringTokenizer tk = new StringTokenizer(crtpolicy.FileExcludePath,"\n");
          //count the entries; paths with a drive letter also get a copy without it
          int totalpaths=0;
          while (tk.hasMoreTokens()) {
            String ipath=tk.nextToken();
            // The first pass only sizes the array, giving an extra slot to each entry with a drive
            // letter and more than three characters.
            if (ipath.length()>3 && ipath.charAt(1)==':') ++totalpaths;
        ++totalpaths; }
          xlist=new String[totalpaths];
          //final set up
          tk = new StringTokenizer(crtpolicy.FileExcludePath,"\n");
          int j=0; 
          while(tk.hasMoreTokens()) {
            elstr = tk.nextToken();
            xlist[j]=elstr.replace('\\','/');
            if (isWindows==true) xlist[j]=xlist[j].toLowerCase(); 
            if (xlist[j].length()>3 && xlist[j].charAt(1)==':') {
              // Drops the drive: "D:\work\x" gives "d:/work/x" and then "/work/x" when isWindows
              // is set.
              xlist[j+1] = xlist[j].substring(2);
              if (isWindows==true) xlist[j+1]=xlist[j+1].toLowerCase();
             ++j; 
           }
           ++j; 
          }
     } else xlist=new String[0];
     
  //Add allow tree to sm vector
     Vector smv = new Vector(2); 
     String uail; 
     // The only allow entry comes from the second element of JS.argv, when there is one.
     if (JS.argv.length>1) {
       uail=((String)JS.argv.get(1)).replace('\\','/');
     } else {
        uail="";
     }
     if (isWindows == true) uail = uail.toLowerCase();
      if (uail.length()>0) smv.addElement(uail);
      JS.println("Allowing access to "+uail);
  
      if (motivepath != null && isWindows==true) {
        motivepath.toLowerCase();
      } 
    
      int z,c; 
      // The bound c is fixed at the starting size, so canonical forms appended inside the loop are
      // not processed again.
      for(z=0,c=smv.size();z<c;++z) {
        try {
          elstr=(String)smv.elementAt(z); 
          File f=new File(elstr);
          String path=f.getCanonicalPath(); 
          // When the canonical form differs, it is added too, so either spelling of the path
          // matches the allow list.
          if (!elstr.equals(path)) {
            if (isWindows==true)
            smv.addElement(path.toLowerCase().replace('\\','/')); 
            else smv.addElement(path); 
          }
        } catch (Throwable t) {
        }                      
      }
      // Once copied here, alist does not change for the life of the manager.
      alist=new String[smv.size()];
      smv.copyInto(alist); 
      for (int j=0;j<xlist.length;++j)
      pout.println("exclude: ="+xlist[j]);
      for (int j=0;j<alist.length;++j)
      pout.println("allow: ="+alist[j]);
      pout.println("write access="+is_globalWrite);
      pout.println("read access="+is_globalRead);
      pout.println("del access="+is_globalDelete);
      pout.println("exec access="+is_globalExec);
         
    }

}
