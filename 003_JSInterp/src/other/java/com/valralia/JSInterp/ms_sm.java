/*
 * A security manager that builds on a platform-specific base class. It creates one shared sm
 * instance from two strings and forwards almost every check to it. A few global yes/no checks read
 * flags from the shared policy object directly. Registry access is decided here, by combining the
 * access code flags with an exclusion list of key paths. The static members depend on a
 * constructor having run first, because that call is what sets the shared sm.
 */
package com.valralia.JSInterp;

import com.ms.security.StandardSecurityManager;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.URL;

public class ms_sm extends StandardSecurityManager
				implements MotSecInterface
	{
	/**
	 * The field is static, so every ms_sm instance and the static methods share it, and each new
	 * construction replaces it.
	 */
	static sm sm;
	/**
	 * Points at the same policy object held by sm, so changes to that object are seen here too.
	 */
	MotSecPolicy crtpolicy;

	public synchronized void checkPackageDefinition(String name )
		{
		sm.checkPackageDefinition(name);
		}

	public void checkPrintJobAccess(){sm.checkPrintJobAccess();}

	public void checkPropertiesAccess(){sm.checkPropertiesAccess();}

	public void checkPropertyAccess(String key){sm.checkPropertyAccess(key);}

	public void checkSecurityAccess(String target)
		{
		sm.checkSecurityAccess(target);
		}

	public void checkNonSystemClass(String className)
		{
		sm.checkNonSystemClass(className);
		}

	public void checkNativeClass(String className) {sm.checkNativeClass(className);}

	/**
	 * These boolean checks return a policy flag directly and throw nothing; the caller decides
	 * what to do with the answer.
	 */
	public boolean checkGlobalExec(){return crtpolicy.GlobalExec;}

	public boolean checkGlobalDelete(){return crtpolicy.GlobalDelete;}

	// registry
	public boolean checkRegGlobalWrite(){return crtpolicy.RegGlobalWrite;}

	public synchronized void checkListen(int port){sm.checkListen( port);}

	public void checkLink(String localPath){sm.checkLink(localPath);}

	public boolean checkRegGlobalRead(){return crtpolicy.RegGlobalRead;}

	/**
	 * Two stages apply: the access code must be allowed by its policy flag, and the key must not
	 * be on the exclusion list.
	 */
	public void checkRegistry(int access, String keyPath )
		{
		// The key is lowercased and the list entries are lowercased too, so matching ignores case.
		keyPath=keyPath.toLowerCase();
		if(JS.is_debug)
			System.out.println("SM: Registry access " + keyPath);

		sm.pout.println("checkRegistry access:"+ access+ " value:"+ keyPath);
		// Codes 1 and 2 need RegGlobalRead, codes 3 and 5 need RegGlobalWrite, and code 4 needs
		// RegGlobalDelete; any other code skips this stage and goes straight to the exclusion
		// list.
		switch(access)
			{
			case 1:
			sm.pout.println("KEYOPEN_READ");
				if (crtpolicy.RegGlobalRead== false)
					throw new SecurityException("Read Access to "+keyPath+ "denied");
				break;
			case 2:
			sm.pout.println("KEYOPEN_READ");
				if (crtpolicy.RegGlobalRead== false)
					throw new SecurityException("Read Access to "+keyPath+ "denied");
				break;
			case 3:
				sm.pout.println("KEYOPEN_WRITE");
				if (crtpolicy.RegGlobalWrite== false)
					throw new SecurityException("Write Access to "+keyPath+ "denied");
				break;
			case 4:
				sm.pout.println("DELETE");
				if (crtpolicy.RegGlobalDelete== false)
					throw new SecurityException("Delete Access to "+keyPath+ "denied");
				break;
			case 5:
				sm.pout.println("KEYOPEN_CREATE");
				if (crtpolicy.RegGlobalWrite== false)
					throw new SecurityException("Create Access to "+keyPath+ "denied");
				break;

			}
		// An entry denies access to its own key and to every key below it, whatever the access
		// code.
		for(int i=0;i<crtpolicy.RegExcludePath.size();i++)
			{
			String expath = (String) crtpolicy.RegExcludePath.elementAt(i);
			expath=expath.toLowerCase();
			System.out.println("expath: "+expath);
			// Equal length plus equalsIgnoreCase means an exact match: entry hklm\software denies
			// the key hklm\software itself.
			if(expath.length()==keyPath.length() && keyPath.equalsIgnoreCase(expath))
				{
				System.out.println("denying call");
				throw new SecurityException("Access to "+keyPath +" is denied");
				}
			else 
				{
				// The backslash in the prefix test stops partial names from matching: entry
				// hklm\software denies hklm\software\x but not hklm\softwarex.
				if(keyPath.startsWith(expath+"\\"))
					{
					System.out.println("denying call");
					throw new SecurityException("Access to "+keyPath +" is denied");
					}
				}	
			}
		}

	/**
	 * This check only logs the request and never throws, so it allows every stream;
	 * checkFileDialog and checkMultimedia behave the same way.
	 */
	public void checkSystemStreams(int which)
		{
		sm.pout.println("checkSystemStreams "+which);
		}
	public boolean checkGUIAccess(){return sm.checkGUIAccess();}
	
	public boolean checkDialogAccess()
		{
		return sm.checkDialogAccess();
		}

	public synchronized void checkConnect( String host, int port){sm.checkConnect(host, port);}

	public void checkConnect(String host, int port, Object context){sm.checkConnect( host, port, context);}

	public void checkMulticast(InetAddress maddr){sm.checkMulticast( maddr);}

	public void checkMulticast(InetAddress maddr, byte ttl){sm.checkMulticast( maddr,ttl);}

	public void checkDelete(String fname ){sm.checkDelete( fname );	}

	public void checkExit(int status){sm.checkExit( status);}

	/**
	 * Returns the number of registry exclusion entries, which is also the number of lines
	 * getRegExPath produces.
	 */
	public int getRegExPathlength(){ return crtpolicy.RegExcludePath.size(); }

	public String getExList(){return sm.getExList();}

	public void checkFileDialog(){sm.pout.println("checkFileDialog");}

	
	static native int mul_IsRegKeyExcluded(String key, char ctype);

	public void checkSetFactory(){sm.checkSetFactory();	}

	public boolean checkNativeAccess(){return crtpolicy.JDirect;}

	public boolean checkClassAccess(){return crtpolicy.ExternalClasses;}

	public void checkAwtEventQueueAccess(){sm.checkAwtEventQueueAccess();}

	public boolean checkSearch(java.lang.String path)
		{
		return sm.checkSearch(path);
		}

	public boolean checkTopLevelWindow(Object window )
		{
		return sm.checkTopLevelWindow(window);
		}

	public boolean checkGlobalRead()
		{
		return sm.checkGlobalRead();
		}

	public boolean checkRegGlobalDelete(){return crtpolicy.RegGlobalDelete;}

	/**
	 * Builds sm from the two constructor strings, which js_main passes as the map path and the
	 * preferences file path.
	 */
	public ms_sm(String policy,String policyc)
		{
		super();
		// Later instances overwrite this static field, so the static methods always use the sm
		// from the newest construction.
		sm = new sm(policy,policyc);
		crtpolicy=sm.crtpolicy;
	 	}

	public void checkWrite(String tmp){ sm.checkWrite(tmp); }

	public void checkWrite(FileDescriptor tmp)
		{
		sm.checkWrite( tmp);
		}
	public synchronized void checkAccept(String host, int port){ sm.checkAccept( host, port);}

	public static void checkPackageAccessFromClassName(String pkgName)
		{
		sm.pout.println("checkPackageAccessFromClassName");
		}

	public void checkExec(String cmd){	sm.checkExec( cmd);}

	public synchronized void checkMultimedia(){sm.pout.println("checkMultimedia");	}

	public boolean isExcluded(String path){return sm.isExcluded(path);}

	public void checkRead(String fname){sm.checkRead(fname);}

	/**
	 * Static, so it uses whichever sm the latest constructor stored.
	 */
	public static void checkRead(URL url)
		{
		sm.pout.println("checkRead URL: "+url);
		// A file URL is checked as a read of its path. Any other URL is checked as a connection to
		// its host, and the port is -1 when the URL gives none.
		if(url.getProtocol().equals("file"))
			sm.checkRead(url.getFile());
		else
			{
			sm.checkConnect(url.getHost(),url.getPort());
			}
		}

	public boolean checkActiveXScripting()
		{
		return sm.checkActiveXScripting();
		}
	public void checkRead(String fname, Object context){ sm.checkRead(fname,context);	}

	public void checkRead(FileDescriptor tmp){	sm.checkRead( tmp);}

	/**
	 * Each exclusion entry is followed by a newline, so two entries give two lines and an empty
	 * list gives an empty string.
	 */
	public String getRegExPath()
		{
		StringBuffer espath = new StringBuffer();
		for(int i=0;i<crtpolicy.RegExcludePath.size();i++)
			{
			espath.append(crtpolicy.RegExcludePath.elementAt(i));
			espath.append("\n");
			}
		return espath.toString();
		}

	public int getExListlength()
		{
		return sm.getExListlength();
		}

	public boolean checkNetAccess(){return sm.checkNetAccess();}

	public void checkPackageAccess(String pkg)
		{
		sm.checkPackageAccess(pkg);
		}

	public void checkSystemClipboardAccess(){sm.checkSystemClipboardAccess();	}

	public void checkCreateClassLoader(){sm.checkCreateClassLoader();	}

	public boolean get_is_native_classes()
		{
		return sm.get_is_native_classes();
		}

	public boolean checkGlobalWrite()
		{
		return crtpolicy.GlobalWrite;
		}
	public void checkAccess(Thread t)
		{
		sm.checkAccess(t);
		}

	public void checkAccess(ThreadGroup t)
		{
		sm.checkAccess(t);
		}

	public void checkMemberAccess(Class clazz,int which)
		{
		sm.checkMemberAccess(clazz,which);
		}
	}
