package com.valralia.JSInterp;

import com.ms.security.SecurityClassLoader;

// defines class bytes only to read the fully qualified class name


class JSClassIdentifier extends SecurityClassLoader 
{

	/**
	 * Returning null for every request makes sure this loader never resolves classes.
	 */
	public synchronized  Class
	loadClass(String name,boolean resolve) throws ClassNotFoundException
	{
	// never return anything. never load, never define
	return null;
	}

	/**
	 * Defines the bytes with a null name only so the class name is read from the class file
	 * itself.
	 */
	String getClassName(byte[] bytes) throws ClassFormatError
	{
	 	Class cls = defineClass(null,bytes,0,bytes.length);
	 	if (JS.is_debug == true)
	 	{
		 JS.println("Adding fully qualified class " + cls.getName() );
		 	}
		 	System.out.println("JSClassIdentifier className=" + cls.getName());
		 	return cls.getName(); 	
	}
}
