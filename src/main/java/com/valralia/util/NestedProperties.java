package com.valralia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Properties;

public class NestedProperties extends Properties
{
	NestedProperties parent = null ;

	/**
	 * retrieves a property, looking it up in the parent chain if needed
	 */
	public String getProperty (String n)
	{
		return (getProperty (n, null)) ;
	}
	/**
	 * A local value, even an empty string, hides the parent's; the default applies only when no
	 * level has the key.
	 */
	public String getProperty (String n, String d)
	{
		String sv = super.getProperty(n) ;
		if (sv == null)
		{
			if (parent == null)
				return (d) ;
			else
				return (parent.getProperty(n, d)) ;
		}
		else
		{
			return (sv) ;
		}
	}

	/**
	 * Provides overload for only receiving String entries
	 */
	public Object setProperty (String key, String value)
	{
		// Null keys or values are ignored and return null instead of throwing as Hashtable.put
		// would.
		if (key != null && value != null)
			return (super.put (key, value)) ;
		else
			return null ;
	}

	/**
	 * constructor which associates an empty set of Properties with a parent
	 */
	public NestedProperties (NestedProperties p)
	{
		super();
		parent = p ;
	}

	/**
	 * constructor; loads property from given file if possible.
	 */
	public NestedProperties (File f, NestedProperties p)
	{
		super();
		if (f != null)
		{
			if (f.exists())
			{
				try
				{
					FileInputStream fis = new FileInputStream (f) ;
					super.load (fis) ;
					fis.close() ;
				}
				catch (IOException e) {} ;
			}
			else
			{
				try
				{
					// Log.log is used without a null check here.
					Log.log.println ("Loading NestedProperties : no such file "
						+f.getCanonicalPath()) ;
				}
				catch (IOException ioe)
				{
				}
			}
		}
		parent = p ;
	}

	/**
	 * expands ${name} macros in given string
	 */
	public String expandMacros (String s)
	{
		String result = s ;
		String prefix = "";
		String value  = null;
		String expVal = null;
		int startIdx  = 0 ;
		int endIdx    = 0 ;
		int maxlen    = s.length();
		// Expansion is recursive on values; a property that refers to itself recurses without
		// bound.
		startIdx = result.indexOf ("${", startIdx);
		while (startIdx >= 0 && startIdx < result.length())
		{
			if ((endIdx = result.indexOf ("}",startIdx)) > startIdx)
			{
				if ((value=getProperty (result.substring(startIdx+2, endIdx))) != null)
				{
					expVal = expandMacros (value) ;
				}
				else
				{
					// Unknown names are left as written and scanning resumes after the "${".
					startIdx += 2 ;
					startIdx = result.indexOf ("${", startIdx);
					continue ;
				}
				prefix = "" ;
				if (startIdx > 0)
					prefix = result.substring(0,startIdx) ;
				String expanded = prefix+expVal ;
				// Scanning resumes after the substituted text so it is not expanded again.
				int nextIdx = expanded.length() ;
				if (endIdx < result.length())
					expanded += result.substring(endIdx+1) ;
				result = expanded ;
				startIdx = result.indexOf ("${", nextIdx);
			}
			else
			{
				// could not find a matching ${...} pair
				startIdx += 2 ;
				startIdx = result.indexOf ("${", startIdx);
			}
		}
		return (result) ;
	}
	/**
	* This method instructs to list all entries in this properties set.
	*/
	public void list (PrintWriter pw)
	{
		// Parent entries are listed first, so entries overridden here appear twice, the parent's
		// first.
		if (parent != null)
			parent.list(pw) ;

		super.list (pw) ;
	}
	public void list (PrintStream ps)
	{
		if (parent != null)
			parent.list (ps) ;

		super.list (ps) ;
	}
}
