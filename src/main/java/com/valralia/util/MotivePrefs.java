/*
 * Lazily loads one preferences file into a shared static instance and answers lookups against it.
 * Every public static call first runs init, which builds the file path by replacing [motiveroot]
 * in prefFile with the motive.installpath system property, then constructs an instance whose load
 * parses the file. load stores each entry under a lower-cased group.key name, and getProperty and
 * list lower-case their argument to match. initDone becomes true only after a file was read, so
 * until then each call builds a new instance and checks for the file again.
 */
package com.valralia.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class MotivePrefs
{
	/**
	 * Singleton built by init; null until the first public static call.
	 */
	protected static MotivePrefs prefs = null ;
	protected Properties props ;
	/**
	 * init replaces the [motiveroot] token with the install path, so /opt/m gives
	 * /opt/m/etc/motprefs.
	 */
	protected static String prefFile = "[motiveroot]/etc/motprefs" ;
	protected static boolean initDone = false ;

	protected String getProp (String s)
	{
		return (props.getProperty(s)) ;
	}

	public static String getProperty (String s)
	{
		init() ;
		if (s == null)
		{
			return (null) ;
		}
		else
		{
			return (prefs.getProp(s.toLowerCase())) ;
		}
	}

	public static String getProperty (String s, String d)
	{
		init() ;
		String value = prefs.getProp(s.toLowerCase()) ;
		if (value == null)
		{
			return (d) ;
		}
		else
		{
			return (value) ;
		}
	}

	protected MotivePrefs ()
	{
	}

	protected MotivePrefs (File f)
	{
		load (f) ;
	}

	/**
	 * Reads no file: the subclass (VendorPrefs passes false) loads its own.
	 */
	protected MotivePrefs (boolean loadDefaults)
	{
	}
	/**
	 * Returns the text after the first dot of each key that starts with selector plus a dot, in
	 * Hashtable order, which is not defined. For a [Servers] line followed by Alpha=, the stored
	 * key is servers.Alpha=, and list("Servers") gives Alpha once the trailing = is cut below.
	 */
	public static String[] list (String selector)
	{
		if (selector == null)
		{
			return (new String[0]) ;
		}
		else
		{
			init() ;
			Enumeration e = prefs.props.keys() ;
			String keySelector = selector.toLowerCase() ;
			String endSelector = keySelector+"." ;
			Vector results = new Vector() ;
			String value ;
			while (e.hasMoreElements())
			{
				value = (String)e.nextElement() ;
				if (value.startsWith(endSelector))
				{
					int idx = value.indexOf('.') ;
					if (idx > 0)
					{
						String part = value.substring(idx+1) ;
						if (part.endsWith ("="))
						{
							part = part.substring(0,part.length()-1) ;
						}
						results.addElement (part) ;
					}
				}
			}
			String list[] = new String [results.size()] ;
			for (int i = 0; i < list.length; i++)
			{
				list[i] = (String)results.elementAt(i) ;
			}
			return (list) ;
			
		}
	}
	public static void main (String args[])
	{
		System.out.println ("LOG_LEVEL = "+MotivePrefs.getProperty("GlobalSettings.LOG_LEVEL")) ;
	}

	/**
	 * Reads an ini-style file : [group] lines start a group, other
	 * lines are stored lower-cased as group.key entries.
	 */
	protected synchronized void load (File f)
	{
		props = new Properties() ;
		if (!f.exists()) return ;
		try
		{
			FileInputStream fis = new FileInputStream (f) ;
			InputStreamReader isr = new InputStreamReader (fis, "UTF8") ;
			BufferedReader br = new BufferedReader(isr);
			String line ;
			String currentGroup = "" ;
			while ((line=br.readLine())!=null)
			{
				// Comment lines and lines shorter than two characters are ignored.
				if (!line.startsWith ("#") && line.length()>=2)
				{
					if  (line.startsWith ("[") && line.endsWith ("]"))
					{
						currentGroup = line.substring (1,line.length()-1);
						
					}
					else
					{
						// StringTokenizer drops empty tokens, so a=b=c keeps only b as the value,
						// and a line such as Alpha= with its only = at the end counts as a single
						// token.
						StringTokenizer st = new StringTokenizer(line, "=");
						int nToks = st.countTokens();
						if (nToks > 1)
						{
							String key = st.nextToken();
							key = currentGroup+"."+key;
							String val ;
							if (nToks>1)
							{
								val = st.nextToken() ;
								props.put (key.toLowerCase(), val) ;
							}
							else
							{
								props.put (key.toLowerCase(),"") ;
							}
						}
						else
						{
							// A single-token line is stored whole with an empty value, and only
							// its group part is lower-cased.
							String key = currentGroup.toLowerCase()+"."+line ;
							props.put (key,"") ;
						}
					}
				}
			}
			br.close();
			// Set only after a successful read, so a missing file or an I/O error makes init run
			// again on the next call.
			initDone=true ;
		}
		catch (IOException e)
		{
			System.out.println ("MotivePrefs.init() error : "+e) ;
		}
	}

	protected static synchronized void init()
	{
		if (initDone)
			return ;

		String installpath = System.getProperty("motive.installpath") ;
		Properties p = new Properties () ;
		p.put ("[motiveroot]", installpath) ;
		// Substitutes the install path for [motiveroot] in prefFile.
		String pName = StringUtils.replace(prefFile, p); 

		pName.replace ('/',File.separatorChar) ;
		File f = new File (pName) ;
	
		prefs = new MotivePrefs (f) ;
	}

}
