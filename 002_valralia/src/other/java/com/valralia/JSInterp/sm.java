/*
 * Enforces a file, network, window and class policy for a script interpreter by overriding
 * SecurityManager checks and exposing the policy flags through boolean getters. The constructor
 * loads a MotSecPolicy, or an all-false default if reading fails, then builds a normalized exclude
 * list from FileExcludePath and an allow list from the startup script and, off Windows, a /var
 * directory. File checks follow a fixed order: allow list, then mPath's rules, then the global
 * policy flag, then the exclude list. Paths are turned to forward slashes, and to lower case on
 * Windows, before prefix matching, so entries and candidates compare alike. While getValidPath
 * resolves a path, the thread-local internalCheck flag makes the checkRead calls it triggers
 * return at once.
 */
package com.valralia.JSInterp;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Vector;

public class sm extends SecurityManager implements MotSecInterface
{				  
	/**
	 * Exclude prefixes, forward-slashed and lower-cased on Windows; each entry with a drive letter
	 * also gets a driveless copy appended, so "c:/secret" adds "/secret".
	 */
	private String[] xlist;	
	/**
	 * Paths that pass read, write and delete checks before any other rule; filled once by the
	 * constructor.
	 */
	private String[] alist;
	private boolean is_globalWrite, is_globalRead, is_globalDelete,is_globalExec;
	private boolean is_globalUI,is_globalNet;

	/**
	 * Per-thread marker set around getValidPath, whose File.exists and getCanonicalPath calls
	 * re-enter checkRead; it keeps those inner calls from re-running the whole check, and other
	 * threads never see it.
	 */
	private ThreadLocal internalCheck=new ThreadLocal();
	private boolean is_non_system_classes=false,is_native_classes=false;
	
	private boolean isWindows=false;
	String MotivePath=null;
	Path mPath=null;

	MotSecPolicy crtpolicy;

	/**
	 * Empty body: property reads are neither logged nor refused.
	 */
	public void checkPropertyAccess(String key) 
	{ 
	}				  
				  
	public void checkPropertyAccess(String key, String value) 
	{
		SMLog.log.println("checkPropertyAccess: " + key + "  = " + value);
	}
	
	/**
	 * Like the other log-only overrides here, it never throws, so the operation proceeds.
	 */
	public void checkPrintJobAccess() 
	{
		SMLog.log.println("checkPrintJobAccess");
	}
	
	public void checkPackageDefinition(String pkg) 
	{
		SMLog.log.println("checkPackageDefinition: " + pkg);
	}
	
	/**
	 * Throws SecurityException when the resolved path equals an entry or lies under it; the
	 * boundary test means entry "/etc" blocks "/etc" and "/etc/passwd" but not "/etcetera". The
	 * catch also takes that exception, so every refusal and every resolution error reaches the
	 * caller as "Could not verify access privilege".
	 */
	private void checkXlist(String filename) {
				
			try
				{

					if(JS.is_debug) {
					SMLog.log.println("inside checkxlist with "+filename);
					}
					
					String tmp;
				

					if(isWindows) {
						tmp=filename.replace('/','\\');
					} else {
						tmp=filename.replace('\\','/');
					}

					// The flag is cleared on both the normal and the catch path, so a failure
					// cannot leave this thread's reads bypassing checkRead.
					internalCheck.set(Boolean.TRUE);
					tmp=getValidPath(tmp);
					internalCheck.set(null);
					// A path that does not exist is replaced by the canonical path of its nearest
					// existing ancestor: "/a/b/new.txt" with only "/a/b" present becomes "/a/b".
					if (tmp != null) {filename=tmp;}	
					
					String cmp=filename.replace('\\','/');
										
					
					if(isWindows) {
						cmp=cmp.toLowerCase();
					}

					for(int i=0;i<xlist.length;i++)
					{
						if(JS.is_debug) {
							SMLog.log.println("exclude: "+xlist[i]+" current file is "+cmp);
						}
						
						if(cmp.startsWith(xlist[i]))
						{
							int pos=xlist[i].length();
							if((cmp.length()<=pos) || (cmp.charAt(pos)=='/')) {
								SMLog.log.println("Excluded file "+cmp+" with entry "+xlist[i]);
								throw new SecurityException("on exclude list: "+filename);
							} else {
								if(JS.is_debug) {							
									SMLog.log.println("Allowing access to "+cmp);
								}
							}
						}
					}
				}
				catch(Throwable e)
				{
					internalCheck.set(null);
					//incase an exception happens here... never let anyting through.
					throw new SecurityException("Could not verify access privilege");
				}
	}
	
	/**
	 * Empty body: reflective member access is not logged or refused.
	 */
	public void checkMemberAccess(Class clazz, int which) 
	{
			
	}
		
	public void checkSecurityAccess(String target) 
	{
		SMLog.log.println("checkSecurityAccess: " + target);
	}
		
	public boolean checkGlobalExec()
	{
		return crtpolicy.GlobalExec;
	}


	/**
	 * Throws unless the policy allows non-system classes; the name only goes into the message.
	 */
	public void checkNonSystemClass(String name)
	{
		if(!crtpolicy.ExternalClasses)
		{
			throw new SecurityException("no non-system Java access: "+name);
		}
	}
			
	public boolean checkGlobalDelete()
	{
		return crtpolicy.GlobalDelete;
	}
			
	public boolean checkRegGlobalWrite()
	{
		return crtpolicy.RegGlobalWrite;
	}
		
	/**
	 * Every network check here looks at GlobalNet alone; host, port and address are logged at
	 * most, never compared.
	 */
	public void checkListen(int port) 
	{
		SMLog.log.println("checkListen");		
		if(!crtpolicy.GlobalNet) 
		{
			SMLog.log.println("no global net access ");		
			throw new SecurityException("no global net access ");			
		}
	}

	public void  checkNativeClass(String name)
	{
		if(!crtpolicy.JDirect)
		{
			throw new SecurityException("Only fully trusted classes can have native methods: "+name);
		}
	}
		

	public void checkLink(String lib) 
	{
		SMLog.log.println("checkLink: " + lib);
	}
		

	public boolean checkRegGlobalRead()
	{
		return crtpolicy.RegGlobalRead;
	}


	public boolean checkGUIAccess() { return crtpolicy.GlobalUI;} 
	public boolean checkDialogAccess() { return crtpolicy.GlobalDialog;}
	
	/**
	 * True when the resolved path equals an allow entry, lies under one, or starts with an entry
	 * ending in "/"; e.g. entry "/var/app" accepts "/var/app/log" but not "/var/application". Any
	 * exception gives false.
	 */
	private boolean tstAlist(String path)
	{
			try
			{


			File file=new File(path);
			String fname=file.getParent();
			// A name with no parent, such as "notes.txt", is accepted at once; ".." is the one
			// parentless name sent on to the list.
			if(fname==null && !path.trim().equals(".."))
				return(true);
					
						
			String tmp;
						
			if(isWindows)
			{
				tmp=path.replace('/','\\');	
			}
			else
			{
				tmp=path.replace('\\','/');
			}

			internalCheck.set(Boolean.TRUE);
			tmp=getValidPath(tmp);
			internalCheck.set(null);
			if (tmp != null) {path=tmp;}	
									
			if(isWindows) {
					path=path.toLowerCase();
				}

			// fname is reused to hold the forward-slash form compared against the entries.
			fname=path.replace('\\','/');
									
									
			for(int i=0;i<alist.length;i++)
			{
					if(JS.is_debug) {
						SMLog.log.println("allow: "+alist[i]);
					}
										
					int pos=alist[i].length();
					if(fname.startsWith(alist[i]) && (fname.length()<=pos || fname.charAt(pos)=='/' || alist[i].endsWith("/")))
					{
						if(JS.is_debug) {
							SMLog.log.println("SM: overriding access to "+alist[i]);
						}
						return true;
					}
			}
		}

		catch(Throwable E)
		{
			internalCheck.set(null);
		}

		return false;
	}
			

	public void checkConnect(String host,int port) 
	{		
		SMLog.log.println("checkConnect");		
		if(!crtpolicy.GlobalNet) 
		{
			SMLog.log.println("no global net access ");		
			throw new SecurityException("no global net access ");			
		}
	}
			
	public void checkConnect(String host,int port, Object oist) 
	{
		SMLog.log.println("checkConnect");		
		if(!crtpolicy.GlobalNet) 
		{
			SMLog.log.println("no global net access ");		
			throw new SecurityException("no global net access ");			
		}
	}
		
	public void checkMulticast(InetAddress in) 
	{
		SMLog.log.println("checkMulticast");		
		if(!crtpolicy.GlobalNet) 
		{
			SMLog.log.println("no global net access ");		
			throw new SecurityException("no global net access ");			
		}
	}
			
	public void checkMulticast(InetAddress in, byte port) 
	{
		SMLog.log.println("checkMulticast");		
		if(!crtpolicy.GlobalNet) 
		{
			SMLog.log.println("no global net access ");		
			throw new SecurityException("no global net access ");			
		}
	}

	public void checkExit(int status) 
	{
		SMLog.log.println("checkExit: " + status);
	}

	/**
	 * Order matters: the allow list and mPath.canDelete can permit paths that the isSubdir test
	 * would refuse, and the exclude list is consulted only when GlobalDelete is on.
	 */
	public void checkDelete(String file) 
	{
		SMLog.log.println("checkDelete: " + file);
		
		if(tstAlist(file)) 
		{
			return;
		}	
   		
		if(mPath.canDelete(file))
		{
			return;					   
		}
				
		if(mPath.isSubdir(file))
		{
			SMLog.log.println("no delete access: " + file);
			throw new SecurityException("no delete access: " + file);
		}

		if(!crtpolicy.GlobalDelete)
		{
			SMLog.log.println("no global delete access: " + file);
			throw new SecurityException("no global delete access: " + file);
		}
		
		checkXlist(file);
	}

	/**
	 * Climbs parents until one exists and returns its canonical path; e.g. "/opt/x/y" with only
	 * "/opt" present returns "/opt". Returns null when no ancestor exists, and getCanonicalPath
	 * may throw IOException, which callers catch.
	 */
	private String getValidPath(String path) throws IOException {
		File file=new File(path);
		if(file.exists()) {
			return file.getCanonicalPath();
		} else {
			String parent=file.getParent();
			if(parent==null) {
				return null;
			} else {
				return getValidPath(parent);
			}
		}
	}




	/**
	 * One entry per line, including the driveless copies added by the constructor.
	 */
	public String getExList()
	{
		int i=0;
									
		StringBuffer buf=new StringBuffer();
									
		for(i=0;i<xlist.length;i++)
		{
			buf.append(xlist[i]);buf.append("\n");
		}
		return(buf.toString());
	}


	public void checkSetFactory() 
	{
		SMLog.log.println("checkSetFactory");
	}
		

	public boolean checkNativeAccess() 
	{
		return crtpolicy.JDirect;
	}
		
	public boolean checkClassAccess() 
	{
		return crtpolicy.ExternalClasses;
	}

	public void checkAwtEventQueueAccess() 
	{
		SMLog.log.println("checkAwtEventQueueAccess");
	}
		
	/**
	 * Returns false when the canonical path equals an exclude entry or any of its ancestors, or
	 * lies under an entry, so the directories leading to an excluded entry are hidden too. Entry
	 * "/a/b/c" blocks "/", "/a", "/a/b", "/a/b/c" and "/a/b/c/x".
	 */
	public boolean checkSearch(String path)
	{
		try
		{
			File canoPath = new java.io.File(path);
			String cpPath = canoPath.getCanonicalPath().replace('\\','/');
			if(isWindows) {
				cpPath=cpPath.toLowerCase();
			}
			int fromloc=0;

			for(int i=0;i<xlist.length;i++)
			{
				Vector searchStrings = new Vector();
				// Each '/' marks a prefix ending just before it; a slash at index 0 would give an
				// empty prefix, so "/" is stored instead.
				int loc=xlist[i].indexOf('/', fromloc);
				
				while(loc>=0)
				{
					if(loc==0)
						searchStrings.addElement("/");
					else
						searchStrings.addElement(xlist[i].substring(0,loc));
					
					loc=xlist[i].indexOf('/', loc+1);
				}

				searchStrings.addElement(xlist[i]);
				
				for(int j=0;j<searchStrings.size();j++)
				{
					if(cpPath.equals((String)searchStrings.elementAt(j)))
					{
						return false;
					}
				}
			}

			for(int i=0;i<xlist.length;i++)
				if(cpPath.startsWith(xlist[i]+"/"))
				{
					return false;
				}
		}
		catch(SecurityException ignore)
		{
			return false;
		}
		catch(IOException ignore2)
		{
			return false;
		}
		return true;
	}
		
	/**
	 * Governed by GlobalDialog, not GlobalUI, and refusal throws rather than returning false.
	 */
	public boolean checkTopLevelWindow(Object window) 
	{
		SMLog.log.println("checkTopLevelWindow");
		if(!crtpolicy.GlobalDialog) 
		{
			SMLog.log.println("no global UI access ");		
			throw new SecurityException("no global UI access ");			
		}
		else
			return true;
	}

	public boolean checkGlobalRead()
	{
		return crtpolicy.GlobalRead;
		
	}

	public boolean checkRegGlobalDelete()
	{
		return crtpolicy.RegGlobalDelete;
	}
			
	public sm(String motpath,String motpropsfiles) 
	{				
		// isWindows is decided from the java.vendor prefix, not from the OS name.
		if(System.getProperty("java.vendor").startsWith("Microsoft")) 
		{
			isWindows=true;				
		}
			
        		MotivePath=System.getProperty("motive.installpath");
    			mPath=new Path(MotivePath,isWindows,true);
			try{
			 // Any failure while reading the preferences falls back to the all-false policy below.
			 crtpolicy=(new MotSecPrefs()).read();
			}
			catch(Exception e)
			{
				// the default level: every right off, as for keys absent from motprefs
				crtpolicy=new MotSecPolicy();
				crtpolicy.GlobalExec=crtpolicy.GlobalNet=crtpolicy.GlobalUI=crtpolicy.GlobalDialog=false;
				crtpolicy.GlobalWrite=crtpolicy.GlobalRead=crtpolicy.GlobalDelete=crtpolicy.JDirect=false;
				crtpolicy.RegGlobalRead=crtpolicy.RegGlobalWrite=crtpolicy.RegGlobalDelete=crtpolicy.ExternalClasses=false;
				System.out.println("Failed to read motprefs. Setting security to a default level");
				System.out.println("Failed to read motprefs : "+e);
				e.printStackTrace(System.out);
			}			
        	      
		SMLog.log.println("SecurityManager logging enabled");
			

				
		
			
		xlist=new String[crtpolicy.FileExcludePath.length];
			
				
		Vector vtemp=new Vector();
			

		for(int i=0;i<xlist.length;i++) 
		{	
			xlist[i]=crtpolicy.FileExcludePath[i].replace('\\','/');	
			if(isWindows)
			{
				xlist[i]=xlist[i].toLowerCase();
			}
			// also exclude drive-letter paths without the drive prefix
			if(xlist[i].length() > 3 && xlist[i].charAt(1)==':'){
				// E.g. "c:/windows" also adds "/windows"; the length test skips bare roots such as
				// "c:/".
				vtemp.addElement(xlist[i].substring(2));
			}
		}

			
		if(vtemp.size()>0) {
			String[] tmpxlist=new String[xlist.length+vtemp.size()];
			System.arraycopy(xlist,0,tmpxlist,0,xlist.length);
			int start=xlist.length;
			for(int i=0;i<vtemp.size();i++) {
				tmpxlist[start+i]=(String)vtemp.elementAt(i);
			}
			xlist=tmpxlist;
		}

				

		//now setup internal permissions...
			
		//allow the go.js or startup file to be executed irrespective of it's location.

		Vector ator=new Vector(2);
		
		String tmp1="";			
			

		// argv index 1 is taken as the startup script, so it is allowed wherever it lives.
		if(JS.argv.length>1) {
			tmp1=((String)JS.argv.get(1)).replace('\\','/');	
		}

		if(isWindows)
		{
			tmp1=tmp1.toLowerCase();
		}

		if(tmp1.length()>0) {
			ator.addElement(tmp1);
		}

		String tmp2,tmp3="";

		if(motpath!=null && isWindows) {
			motpath.toLowerCase();
		}
						
		//allow temp directory to be allowed.
		if(!isWindows) {
			tmp1="/var";
			// The substring keeps the slash: "/opt/motive" gives "/motive", hence "/var/motive".
			int index=MotivePath.lastIndexOf('/');					
			tmp2=MotivePath.substring(index);
					
			ator.addElement(tmp1+tmp2);				
		}

			
		// The size is taken first so the canonical forms appended inside the loop are not resolved
		// again.
		int atorsize=ator.size();
			
		for(int i=0;i<atorsize;i++) 
		{
			try
			{
				tmp2=(String)ator.elementAt(i);
				File fTemmp=new java.io.File(tmp2);

				tmp3=fTemmp.getCanonicalPath();
				// A canonical form is added only when it differs from the stored path, e.g.
				// through a symbolic link; failures are ignored and the entry stays as given.
				if(!tmp2.equals(tmp3)) {					
					if(isWindows)
						ator.addElement(tmp3.toLowerCase().replace('\\', '/'));
					else
						ator.addElement(tmp3);
				}
			}
			catch(Throwable e){}
		}
			
		alist=new String[ator.size()];
		ator.copyInto(alist);
			
		String desc=crtpolicy.dumpPolicy();
		SMLog.log.println(desc);

	}
		
	public void checkWrite(FileDescriptor fd) 
	{			
			
		SMLog.log.println("checkWrite fd: "+fd);
		if(crtpolicy.GlobalWrite)
		{					
			return;
		}
		else 
		{
			SMLog.log.println("no global write access ");		
			throw new SecurityException("no global write access ");
		}
	}
		
	/**
	 * Same order as checkDelete, except that canWrite replaces canDelete and GlobalWrite gates the
	 * exclude check.
	 */
	public void checkWrite(String file) 
	{		      
		SMLog.log.println("checkWrite: " + file);
		
		if(JS.is_debug)
		{
			SMLog.log.println("checkWrite: " + file);
		}
		if(tstAlist(file)) 
		{
			return;
		}

		if(mPath.canWrite(file))	
		{					
			return;				
		}
					
		if(mPath.isSubdir(file))
		{
			SMLog.log.println("no write access: " + file);
			throw new SecurityException("no write access: " + file);
		}
		else if(crtpolicy.GlobalWrite) 
		{
			checkXlist(file);	
		}
		else 
		{
			SMLog.log.println("no global write access: " + file);
			throw new SecurityException("no global write access: " + file);
		}
	}

	public void checkAccept(String host,int port) 
	{
		SMLog.log.println("checkAccept");		
		if(!crtpolicy.GlobalNet) 
		{
			SMLog.log.println("no global net access ");		
			throw new SecurityException("no global net access ");			
		}		
	}

	/**
	 * No allow-list step: mPath.isSubdir permits at once, otherwise GlobalExec must be on and the
	 * exclude list must pass.
	 */
	public void checkExec(String file) 
	{
		
		SMLog.log.println("checkExec: " + file);

		if(mPath.isSubdir(file))
		{
			return;
		}
		else if(crtpolicy.GlobalExec) 
		{           
			checkXlist(file);
		}
		else 
		{
			SMLog.log.println("no global exec access: " + file);
			throw new SecurityException("no global exec access: " + file);
		}				
	}	

	/**
	 * Checks only the first space-separated token, so "/bin/tool -x arg" tests "/bin/tool". Any
	 * failure inside checkXlist, not only a match, counts as excluded.
	 */
	public boolean isExcluded(String p) 
	{
		if (p == null)
			return false;

		if(mPath.isSubdir(p)) 
		{
			return false;
		}
		String tmp=p.trim();

		int pos=tmp.indexOf(" ");

		if(pos!=-1) {
			tmp=tmp.substring(0,pos);
		}

		try {
			checkXlist(tmp);			
		} catch(Throwable e) {
			return(true);
		}

		return false;
	}

	public void checkRead(FileDescriptor fd) 
	{			
		SMLog.log.println("checkRead fd" + fd.toString());
		if(!crtpolicy.GlobalRead)
		{
			SMLog.log.println("no global read access ");		
			throw new SecurityException("no global read access ");
		}
	}

	public void checkRead(String file) 
	{		
		// A set flag means the call came from getValidPath on this thread, so it returns before
		// any check.
		if(internalCheck.get()!=null)
		{ 
			SMLog.log.println("resolving path name "+file);
			return ;
		}

		if(JS.is_debug)
		{			
			SMLog.log.println("SM: reading file: "+file);
		}
		
		SMLog.log.println("checkRead: "+file);			


		if(tstAlist(file)) 
		{
			return;
		}
					
		// isSubdir permits reads outright, unlike writes and deletes, where it refuses.
		if(mPath.isSubdir(file))
		{
			return;
		}
		else if(crtpolicy.GlobalRead)
		{
			checkXlist(file);
		}
		else 
		{
			SMLog.log.println("no global read access: " + file);
			throw new SecurityException("no global read access: " + file);
		}
	}
	

	public boolean checkActiveXScripting()
	{
		return crtpolicy.ActiveXScripting;
	}
	
	

	/**
	 * The context argument is ignored.
	 */
	public void checkRead(String file, Object context) 
	{	
		checkRead(file);
	}
		
	public int getExListlength()
	{
		return(xlist.length);
	}
			
	public boolean checkNetAccess()
	{
		return crtpolicy.GlobalNet;
	}
			
	public void checkSystemClipboardAccess() 
	{
		SMLog.log.println("checkSystemClipboardAccess");
	}
		
	public void checkPackageAccess(String pkg) 
	{
		SMLog.log.println("checkPackageAccess: " + pkg);
	}

	public void dump()
	{
		crtpolicy.dumpPolicy();
	}
		
	public void checkCreateClassLoader() 
	{
		SMLog.log.println("checkCreateClassLoader");
	}
			
	/**
	 * Mirrors JDirect, the same flag checkNativeAccess returns.
	 */
	public boolean get_is_native_classes()
	{
		if(!crtpolicy.JDirect)
			return false;
		else
			return true;
	}

	public boolean checkGlobalWrite()
	{
		return crtpolicy.GlobalWrite;
	}
		
	/**
	 * Empty body: access to single threads is not logged or refused, unlike thread groups below.
	 */
	public void checkAccess(Thread t) 
	{
	}
		
	public void checkAccess(ThreadGroup g) 
	{
		SMLog.log.println("checkAccess: " + g);
	}		

	public void checkPropertiesAccess() 
	{
		SMLog.log.println("checkPropertiesAccess");
	}
}
