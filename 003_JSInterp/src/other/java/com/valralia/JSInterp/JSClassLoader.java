package com.valralia.JSInterp;

import com.ms.security.PermissionDataSet;
import com.ms.security.PermissionSet;
import com.ms.security.SecurityClassLoader;

import java.util.Hashtable;

/**
 * Serves classes from an in-memory byte repository, deferring to the system loader for every name
 * except the glue class, and caches each result by name.
 */
public class JSClassLoader extends SecurityClassLoader {

    private String glue_class;

    private Hashtable classes = new Hashtable();
    // the index of classes is the name of class; the contents are Classes
    private Hashtable raw_classes = new Hashtable();
    // ...and this is the bytecode of all available classes
    // the index is also the class name

    public void add_raw_class(String n, byte[] data) {
	if (JS.is_debug) JS.println("adding "+n);
	try {
	    JSClassIdentifier ci = new JSClassIdentifier();
	    String name = ci.getClassName(data);
	    // Keyed by the name read from the bytecode, not by n, so a lookup by class name finds it
	    // even when n is a file name; a later entry with the same name replaces the earlier one.
	    raw_classes.put(name, data);
	}
	catch (Error err) {
	    System.out.println("Error: Class " + n + " is not a valid class");
	}
    }

    public JSClassLoader(String g) {
	glue_class = g;
    }

    /** make a class that's available in the repository **/
    private Class makeClass(String name, byte[] b, boolean trusted, boolean really_resolve) throws ClassFormatError {
	Class c = null;

	PermissionSet pset = null;
	if (trusted) {
	    if (JS.is_debug) JS.println("     setting to fully trusted: "+name);
	    PermissionDataSet pds = new PermissionDataSet();
	    pds.setFullyTrusted(true);
	    pset = pds.toPermissionSet();
	}

	// A null permission set is passed when trusted is false.
	c = defineClass(name, b, 0, b.length, pset, null);
	if (c == null)  {
	    System.out.println("THROWING CLASS FORMAT ERROR "); 
	    throw new ClassFormatError(name);
	}

	if (really_resolve) resolveClass(c);
	return c;
    }

    public Class loadClass(String name) throws ClassNotFoundException {
	return loadClass(name, true);
    }

    public synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
	Class cc =(Class) classes.get(name.replace('/','.'));
	if (cc != null) return cc;

	// take care of the special case
	if (!name.equals(glue_class)) {
	    try {
		// Every name but the glue class goes to the system loader first, so a repository class
		// with the same name as a system class is never defined here.
		return super.findSystemClass(name);
	    }
	    catch (ClassNotFoundException cnfe) {
		System.out.println("Tried looking for " + name);
	    }
	}

	// replace / with . if any
	name=name.replace('/','.');

	// look for the class in the class repository
	System.out.println("Looking for class " + name + " in repository");
	byte[] b = (byte[])raw_classes.get(name); 
	if(b == null) {
	    throw new ClassNotFoundException(name);
	}

	System.out.println("Found the class " + name + "++++++++++++++++++++++");
	// found a match

	boolean trusted = true;
	ms_sm sm = (ms_sm) System.getSecurityManager();
	// The glue class skips the security manager check and stays fully trusted.
	if ((sm != null) && !name.equals(glue_class)) {
	    // try to read in the class
	    sm.checkNonSystemClass(name);
	    // hopefully no exception
	    // ok, what's the trust?
	    trusted = sm.get_is_native_classes();
	}
	
	try {
	    // If makeClass throws ClassFormatError, cc stays null and null is cached and returned for
	    // this name.
	    cc = makeClass(name, b, trusted, resolve);
	}	
	catch (ClassFormatError cfe) {
	    System.out.println("    in here     \t"+cfe);
  	}

	classes.put(name, cc);
	return cc;

    }   

}
