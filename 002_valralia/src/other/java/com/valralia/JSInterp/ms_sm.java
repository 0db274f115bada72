/*
 * Subclasses StandardSecurityManager and forwards most checks to a shared sm instance built with
 * the same map path and options arguments. Yes/no policy queries are answered from crtpolicy, the
 * policy object taken from that sm. Registry access is checked here against the policy's global
 * registry flags and its list of excluded key paths. Some checks (system streams, file dialog,
 * multimedia, package access by class name) only log to SMLog.log and allow the action. The
 * constructor must run before any forwarding method, including the static checkRead(URL), because
 * sm is null until then.
 */
package com.valralia.JSInterp;

import com.ms.security.StandardSecurityManager;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.URL;

/**
 * Motive version of the security manager
 */
public class ms_sm extends StandardSecurityManager implements MotSecInterface {
	/**
	 * The field is static, so every instance and the static checkRead(URL) share it, and each new
	 * ms_sm replaces it.
	 */
	static sm sm;
	/**
	 * Refers to the same object as sm.crtpolicy at construction, so the flags read here are the
	 * ones sm loaded.
	 */
	MotSecPolicy crtpolicy;
	public synchronized void checkPackageDefinition(String pkg){
		sm.checkPackageDefinition(pkg);
	}
	public void checkPrintJobAccess(){
		sm.checkPrintJobAccess();
	}

	public void checkPropertiesAccess(){
		sm.checkPropertiesAccess();
	}

	public void checkPropertyAccess(String key){
		sm.checkPropertyAccess(key);
	}
	public void checkSecurityAccess(String key){
		sm.checkSecurityAccess(key);
	}
	public void checkNonSystemClass(String cls){
		sm.checkNonSystemClass(cls);
	}
	public void checkNativeClass(String cls){
		sm.checkNativeClass(cls);
	}
	
	/**
	 * Global policy queries such as this one read crtpolicy fields directly rather than asking sm.
	 */
	public boolean checkGlobalExec(){
		return crtpolicy.GlobalExec;
	}
	public boolean checkGlobalDelete(){
		return crtpolicy.GlobalDelete;
	}
	public boolean checkRegGlobalWrite(){
		return crtpolicy.RegGlobalWrite;
	}
	
	public synchronized void checkListen(int port) {
		sm.checkListen(port);
	}
	public void checkLink(String lib){
		sm.checkLink(lib);
	}
	public boolean checkRegGlobalRead(){
		return crtpolicy.RegGlobalRead;
	}
	
	public void checkRegistry(int access, String value) {
		// The key is lowercased once here, and each excluded path is lowercased below, so the
		// prefix test ignores case.
		String regKey = value.toLowerCase();
		if (JS.is_debug) {
	        	SMLog.log.println("SM: Registry access "
			+ regKey);
		}
		SMLog.log.println("checkRegistry access:" + access
		+ " value:" + regKey);
		// Codes 1 and 2 need RegGlobalRead, codes 3 and 5 need RegGlobalWrite, and code 4 needs
		// RegGlobalDelete; any other code skips this step. A false flag throws SecurityException
		// before the exclusion list is consulted.
		switch (access) {
		case 1:
			SMLog.log.println("KEYOPEN_READ");
			if (!crtpolicy.RegGlobalRead)
				throw new SecurityException(
					"Read Access to " + regKey + "denied");
			break;
            	case 2:
		        SMLog.log.println("KEYOPEN_READ");
		        if (!crtpolicy.RegGlobalRead) 
			        throw new SecurityException(
				        "Read Access to " + regKey + "denied");
			break;
		default:
			break;
		case 3:
			SMLog.log.println("KEYOPEN_WRITE");
			if (!crtpolicy.RegGlobalWrite)	
				throw new SecurityException(
					"Write Access to " + regKey + "denied");
			break;
		case 4:
			SMLog.log.println("DELETE");
			if (!crtpolicy.RegGlobalDelete)
				throw new SecurityException(
					"Delete Access to " + regKey + "denied");
			break;
		case 5:
			SMLog.log.println("KEYOPEN_CREATE");
			if (!crtpolicy.RegGlobalWrite)
				throw new SecurityException(
					"Create Access to " + regKey + "denied");
			break;
		}
	
		// Even when the global flag allows access, a key equal to an excluded path, or one lying
		// under it, is denied. For example, excluding "a\b" denies "a\b" and "a\b\c" but not
		// "a\bc", because the prefix test appends the backslash separator.
		for ( int i = 0; i < crtpolicy.RegExcludePath.length; i++) {
			String expath = (crtpolicy.RegExcludePath[i]).toLowerCase();
			SMLog.log.println("expath: " + expath);
			//
			// Access is allowed, check to see if the key is excluded
			//
			if (regKey.length() == expath.length()) {
				if (regKey.equalsIgnoreCase(expath))
				{
					SMLog.log.println("denying call");
					throw new SecurityException("Access to " + regKey + " is denied");
				}//if
			}//if length
			
			if (regKey.startsWith(expath + "\\")) {
				SMLog.log.println("denying call");
				//
				// This path is excluded
				//
				throw new SecurityException("Access to " + regKey + " is denied");
			}
		}//for loop
	}
	/**
	 * Only logs; any stream index is allowed.
	 */
	public void checkSystemStreams(int n){
		SMLog.log.println("checkSystemStreams " + n);
	}
	
	public boolean checkGUIAccess(){
		return sm.checkGUIAccess();
	}
	public boolean checkDialogAccess(){
		return sm.checkDialogAccess();
	}
	public synchronized void checkConnect(String addr,int port){
		sm.checkConnect(addr,port);
	}
	public void checkConnect(String addr,int port,Object sc){
		sm.checkConnect(addr,port,sc);
	}
	public void checkMulticast(InetAddress address){
		sm.checkMulticast(address);
	}
	public void checkMulticast(InetAddress address,byte ttl){
		sm.checkMulticast(address,ttl);
	}
	public void checkDelete(String file){
		sm.checkDelete(file);
	}
	public void checkExit(int status){
		sm.checkExit(status);
	}
	/**
	 * Gives the number of excluded registry paths, the same list that getRegExPath joins.
	 */
	public int getRegExPathlength(){
		return crtpolicy.RegExcludePath.length;
	}
	public String getExList(){
		return sm.getExList();
	}
	public void checkFileDialog(){
		SMLog.log.println("checkFileDialog");
	}
	static native int mul_IsRegKeyExcluded(String regKeyName, char isWrite);
	
	public void checkSetFactory(){
		sm.checkSetFactory();
	}
	public  boolean checkNativeAccess()
	{
		return crtpolicy.JDirect;
	}
	public  boolean checkClassAccess()
	{
		return crtpolicy.ExternalClasses;
	}
	
	public  void checkAwtEventQueueAccess()
	{
		sm.checkAwtEventQueueAccess();
	}
	public  boolean checkSearch(String SearchFor)
	{
		return sm.checkSearch(SearchFor);

	}
	public boolean checkTopLevelWindow(Object window) {
		return sm.checkTopLevelWindow(window);
	}
	public boolean checkGlobalRead() {
		return sm.checkGlobalRead();
	}
	public boolean checkRegGlobalDelete(){
		return crtpolicy.RegGlobalDelete;
	}
	public ms_sm( String file, String options ) {
	     // The wrapped sm is built first so that crtpolicy can be copied from it.
	     sm = new sm( file, options );
	     this.crtpolicy = sm.crtpolicy;
	}
	public void checkWrite(String file){
		sm.checkWrite(file);
	}
	public void checkWrite(FileDescriptor fd){
		sm.checkWrite(fd);
	}
	public synchronized void checkAccept(String host, int port){
		sm.checkAccept(host, port);
	}
	public static void checkPackageAccessFromClassName(String className){
		SMLog.log.println("checkPackageAccessFromClassName");
	}
	public void checkExec(String cmd){
		sm.checkExec(cmd);
	}
	public synchronized void checkMultimedia(){
		SMLog.log.println("checkMultimedia");
	}
	public boolean isExcluded(String fileName){
		return sm.isExcluded(fileName);
	}
	public void checkRead(String file){
		sm.checkRead(file);
	}
	/**
	 * Because the method is static it uses the static sm field. File URLs go to the file read
	 * check with the URL's path, and other URLs go to the connect check with host and port, where
	 * getPort gives -1 if the URL names no port.
	 */
	public static void checkRead(URL url){
		SMLog.log.println("checkRead URL: " + url);
		if(url.getProtocol().equals("file")){
		//
		// Local files use the file read check, remote URLs the host/port checks
		//
		   sm.checkRead(url.getFile());
		}else{
		   sm.checkConnect(url.getHost(),url.getPort());
		}
		
	}
	
	public boolean checkActiveXScripting()
	{
		return sm.checkActiveXScripting();
	}

	public void checkRead (String file, Object context) {
		sm.checkRead(file,context);
	}
	public void checkRead(FileDescriptor fd) {
		sm.checkRead(fd);
	}
	/**
	 * Joins the excluded registry paths, each followed by a newline, so two paths p1 and p2 give
	 * "p1\np2\n".
	 */
	public  String getRegExPath(){
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < crtpolicy.RegExcludePath.length; i++) {
			sb.append(crtpolicy.RegExcludePath[i]);
			sb.append("\n");     
		}
		return sb.toString();
	}
	public  int getExListlength(){
		return sm.getExListlength();
	}
	public boolean checkNetAccess(){
		return sm.checkNetAccess();
	}
	
	public void checkPackageAccess(String pkg){
		sm.checkPackageAccess(pkg);
	}
	
	
	
	public void checkSystemClipboardAccess(){
		sm.checkSystemClipboardAccess();
	}
	public void dump(){
		sm.dump();
	}
	
	public void checkCreateClassLoader(){
		sm.checkCreateClassLoader();
	}
	public boolean get_is_native_classes(){
		return sm.get_is_native_classes();
	}
	public boolean checkGlobalWrite(){
		return crtpolicy.GlobalWrite;
	}
	  
	public void checkAccess(Thread t) {
		sm.checkAccess(t);
	  }


	  public void checkAccess(ThreadGroup g) {
		sm.checkAccess(g);
	  }
	  public void checkMemberAccess( Class cls, int which ){
		  sm.checkMemberAccess(cls,which);
	  }
}// ms_sm
