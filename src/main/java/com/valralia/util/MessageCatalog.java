package com.valralia.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
* This class allows the management of multiple message catalogs.
* 
* The message catalog can be accessed through one of the 
* <b>bind()</b> methods. The simplest form is :
* <blockquote>
* <i>bindString = myCatalog.bind(key, defaultMessage);</i><br>
* </blockquote>
* 
* The catalog name given to getCatalog() will be the name
* of the file (.properties) without an extension which will 
* be loaded by the ResourceBundle mechanism.
* <ul>
* <li> Catalogs can be chained. For instance, the following creates
* a catalog for <i>my.application</i> whose parent is the
* <i>com.valralia.util</i> catalog :
* <blockquote>
* <pre> 
*       MessageCatalog utilCatalog = MessageCatalog.getCatalog("com.valralia.util", (MessageCatalog)null) ;
*       MessageCatalog bindCatalog = MessageCatalog.getCatalog("my.application", utilCatalog) ;
* </pre>
* </blockquote>
* First, this catalog will be searched for message keys
* matching the request, and failing to find those keys, the parent
* catalog will be asked for the key, using the <i>getMessage()</i> method
* <li> Catalogs can also be read from explicit text files of key=value lines :
* <blockquote>
* <pre><code>
*	MessageCatalog cat = MessageCatalog.getCatalog(code, fileName, "LATIN1", parentCatalog);
* </code>
* </pre>
* </blockquote>
* In this case, duplicate keys within the file are not detected.
* </ul>
*/
public class MessageCatalog
{
/**
* All catalogs created so far, keyed by catalog name
*/
private static Hashtable allCatalogs = new Hashtable();

/**
* a catalog in the form of a PropertyResourceBundle
*/
private PropertyResourceBundle catalog = null;
/**
 * Only the file-based constructor fills this; getMessage consults it only when catalog is null.
 */
private Properties extCatalog=null;

/**
* Name of this catalog
*/
private String catName ;

/**
* Parent catalog which will be taken into consideration
* when searching the tree of MessageCatalog to find 
* the bind key.
*/
private MessageCatalog parentCatalog = null ;
/**
* Constructor to build MessageCatalog from a resource bundle,
* optionally looked up through the given class loader
*/

private MessageCatalog (String title, MessageCatalog parent, ClassLoader loader)
{
	try
	{
		// Name and parent are set before any lookup so they survive a MissingResourceException or
		// IOException thrown below.
		catName = title ;
		parentCatalog = parent ;
		// Without a loader the standard ResourceBundle lookup is used; the cast fails with
		// ClassCastException if the bundle is not property-based.
		if (loader == null)
			catalog = (PropertyResourceBundle)ResourceBundle.getBundle(title) ;
		else
		{
			// Lookup order mirrors ResourceBundle fallback: title_lang_region, then title_lang,
			// then title, each with a .properties suffix.
			String loc_lg = System.getProperty("user.language") ;
			String loc_rg = System.getProperty("user.region");
			InputStream is = loader.getResourceAsStream(title+"_"+loc_lg+
						"_"+loc_rg+".properties");
			boolean catalog_set=false ;
			if (is != null)
			{
				// found a catalog file with full region name
				catalog = new PropertyResourceBundle(is); 
				catalog_set=true ;
			}
			if (!catalog_set)
			{
				// not found with full region name, try full language name
				is = loader.getResourceAsStream(title+"_"+loc_lg+".properties");
				if (is != null)
				{
					catalog_set=true ;
					catalog = new PropertyResourceBundle(is) ; 
				}
			}
			if (!catalog_set)
			{
				// now try generic titlename
				is = loader.getResourceAsStream(title+".properties");

				if (is != null)
				{
					catalog_set=true ;
					catalog = new PropertyResourceBundle(is) ; 
				}
			}
			if (!catalog_set)
			{
				// not found with basename - assuming catalog files are not
				// needed
				System.out.println ("No catalog file : "+title);
				// An empty bundle keeps catalog non-null, so getMessage falls through to the
				// parent chain instead of returning the default at once.
				byte[] b = new byte[0] ;
				ByteArrayInputStream jbais = new ByteArrayInputStream(b);
				catalog = new PropertyResourceBundle(jbais) ; 
			}
		}
	}
	catch (MissingResourceException mre)
	{
		// this is perfectly acceptable, the bind resolution may
		// ultimately be performed by a catalog upstream in the
		// MessageCatalog hierarchy.
		DEBUG("No catalog "+title) ;
	}
	catch (IOException ioe)
	{
		// this is perfectly acceptable, the bind resolution may
		// ultimately be performed by a catalog upstream in the
		// MessageCatalog hierarchy.
		DEBUG("No catalog "+title) ;
	}
}

/**
 * Reads key=value lines from a plain file; a missing file yields an empty bundle so lookups go to
 * the parent.
 */
private MessageCatalog (String code, String filename, String encoding, MessageCatalog parent)
{
	try
	{
		File f = new File (filename);
		if (!f.exists())
		{
			catName = code ;
			parentCatalog = parent ;
			byte[] b = new byte[0] ;
			ByteArrayInputStream jbais = new ByteArrayInputStream(b);
			catalog = new PropertyResourceBundle(jbais) ; 
			System.out.println ("No catalog file : "+filename);
			return ; 
		}
		catName = code ;
		parentCatalog = parent ;
		extCatalog = new Properties();
		FileInputStream fis = new FileInputStream(f);
		InputStreamReader isr = new InputStreamReader(fis, encoding);
		BufferedReader br = new BufferedReader(isr);
		String line;
		int entries=0, colon=0;
		while ((line=br.readLine())!=null)
		{
			// Only the first '=' splits; lines without '=' or starting with it are skipped, and a
			// later duplicate key overwrites an earlier one.
			if ((colon=line.indexOf('='))>0)
			{
				String key = line.substring (0,colon);
				String val = line.substring (colon+1);
				extCatalog.put(key,val);
				entries++;
			}
		}
		// Streams are closed only on success; an exception while reading leaves them open.
		br.close();
		isr.close();
		System.out.println ("loaded "+entries+" entries from "+filename);
		return ;
	}
	catch (IOException ioe)
	{
		DEBUG("I/O error "+ioe+" using "+filename);
	}
	catch (Exception e)
	{
		DEBUG("Error "+e+" using "+filename);
	}
	// Reached only after an exception; catalog becomes an empty bundle so getMessage searches the
	// parent instead of extCatalog.
	try
	{
		byte[] b = new byte[0] ;
		ByteArrayInputStream jbais = new ByteArrayInputStream(b);
		catalog = new PropertyResourceBundle(jbais) ; 
	}
	catch (IOException e)
	{
		DEBUG("Error "+e+" using null fallback");
	}
}
	
/**
* Searches catalog for key, then binds string without parameters.
* If the key is not found in the catalog, the default string 
* is used.
* 
* @param key the key of the message in the catalog
* @param message default message if no catalog specified
*/
public String bind (String key, String message)
{
	// A null parameter array makes MessageFormat leave placeholders such as {0} unformatted.
	return (internalBind(getMessage(key,message),null)) ;
}

/**
* Searches catalog for key, then binds string with one parameter.
* If the key is not found in the catalog, the default is used
* to bind the parameter
* 
* @param key the key of the message in the catalog
* @param message default message if no catalog specified
*/
public String bind (String key, String message, Object p1)
{
	Object p[] = new Object[1] ;
	// Null arguments are shown as "<null>" rather than passed to MessageFormat.
	p[0] = ((p1==null)?"<null>":p1) ;

	return (internalBind(getMessage(key,message),p)) ;
}

/**
* Searches catalog for key, then binds string with two parameters.
* If the key is not found in the catalog, the default is used
* to bind the parameters
* 
* @param key the key of the message in the catalog
* @param message default message if no catalog specified
*/
public String bind (String key, String message, Object p1, Object p2)
{
	Object p[] = new Object[2] ;
	p[0] = ((p1==null)?"<null>":p1) ;
	p[1] = ((p2==null)?"<null>":p2) ;

	return (internalBind(getMessage(key,message),p)) ;
}

/**
* Searches catalog for key, then binds string with three parameters.
* If the key is not found in the catalog, the default is used
* to bind the parameters
* 
* @param key the key of the message in the catalog
* @param message default message if no catalog specified
*/
public String bind (String key, String message, Object p1, Object p2, Object p3)
{
	Object p[] = new Object[3] ;
	p[0] = ((p1==null)?"<null>":p1) ;
	p[1] = ((p2==null)?"<null>":p2) ;
	p[2] = ((p3==null)?"<null>":p3) ;

	return (internalBind(getMessage(key,message),p)) ;
}

/**
* Returns the message associated to key. This method will
* search the MessageCatalog tree.
* 
* @param key key of the message in the catalog
* @param message default message
*/
private String getMessage(String key, String message)
{
	String s ;

	// With no catalog, no file entries and no parent, the key is ignored and the default returned.
	if (catalog == null && parentCatalog == null && extCatalog==null)
		return message ; // if there's no catalog or parent, the message
						// must hold the answer, the key isn't useful anyhow
	else if (key == null)
	{
		if (message == null)
			return ("<null> key and <null> default") ;
		else
			return (message) ; // bad key, yet default message ok.
	} 
	else if (catalog == null && extCatalog != null)
		{
		String sg;
		if ((sg=(String)extCatalog.get(key))!=null)
			return sg;
		else if (parentCatalog != null)
			return parentCatalog.getMessage(key,message);
		else return message;
		}
	else
	{
		// handleGetObject looks only in this bundle, not in ResourceBundle parents; chaining is
		// done by parentCatalog instead.
		if (catalog != null && (s=(String)catalog.handleGetObject(key)) != null)
			return (s) ;
		else
		{
			if (parentCatalog != null)
			{
	// No message found for given key, now requiring parent catalog
				if ((s=parentCatalog.getMessage(key,message)) != null)
					return (s) ;
			}
		}
	DEBUG("Key " +key+ " not present in catalog "+catName) ;
	}
    // May be null when the caller passed a null default; internalBind then returns "null message
    // format".
    return (message) ; 
	// default index is returned if nothing was found
}

/**
* bind the string to the parameters
*/
private String internalBind(String key, Object[] params)
{
	// Always returns a String, never throws: each failure becomes a descriptive text instead.
	String formatted ;
	if (key == null)
		return (new String ("null message format")) ;

	try
	{
		formatted = MessageFormat.format(key, params) ;
	}
	catch (ArrayIndexOutOfBoundsException e)
	{
		formatted = null ;
		DEBUG("Too few args for "+key) ;
	}
	catch (IllegalArgumentException iae)
	{
		formatted = null ;
		DEBUG("Wrong number of args for "+key) ;
	}
	catch (NullPointerException npe)
	{
		return (new String ("null argument for : "+key)) ;
	}
	catch (Throwable t)
	{
		return (new String ("generic problem with : "+key)) ;
	}
	if (formatted == null)
	{
		return (new String ("Unknown problem with "+key)) ;
	}
	else
		return (formatted) ;
}

/**
* dumps the catalog entries to the given writer.
*/
public void dump (PrintWriter po)
{
	// File-based catalogs keep their entries in extCatalog, so they dump nothing here.
	if (catalog == null)
		return ;
	String key = null ;
	String value = null ;
	Enumeration e = catalog.getKeys() ;
	while (e.hasMoreElements())
	{
		key = (String)e.nextElement() ;
		value = (String)catalog.handleGetObject(key) ;
		if (po != null)
			po.println(key+" = "+value) ;
	}
}

/**
* Returns the MessageCatalog with the given name, creating it
* from the resource bundle of that name if needed.
* 
* @param key the key of the catalog to be accessed
*/
public static MessageCatalog getCatalog (String key, MessageCatalog parent)
{
	MessageCatalog c = null ;

	// The first call for a name fixes its parent; later calls with another parent get the cached
	// catalog unchanged.
	if ((c=(MessageCatalog)allCatalogs.get(key)) != null)
		return (c) ;
	else
	{
		c = new MessageCatalog (key, parent, (ClassLoader)null) ;
		allCatalogs.put(key,c);
		return (c) ;
	}
}

/**
* Returns the MessageCatalog with the given code, creating it
* from the given text file if needed.
* 
* @param code the key of the catalog to be accessed
*/
public static MessageCatalog getCatalog (String code, String filename, String encoding, MessageCatalog parent)
{
	MessageCatalog c = null ;

	if ((c=(MessageCatalog)allCatalogs.get(code)) != null)
		return (c) ;
	else
	{
		c = new MessageCatalog (code, filename, encoding, parent) ;
		allCatalogs.put(code,c);
		return (c) ;
	}
}

/**
* Returns the MessageCatalog with the given name, creating it
* through the given class loader if needed.
*/
public static MessageCatalog getCatalog (String key, MessageCatalog parent, ClassLoader classLoader)
{
	MessageCatalog c = null ;

	if ((c=(MessageCatalog)allCatalogs.get(key)) != null)
		return (c) ;
	else
	{
		c = new MessageCatalog (key, parent, classLoader) ;
		allCatalogs.put(key,c);
		return (c) ;
	}
}

/**
 * Returns null when neither store is present.
 */
public Enumeration getKeys ()
{
	if (catalog!=null) 
		return (catalog.getKeys()) ;
	else
	if (extCatalog!=null)
		return (extCatalog.keys()) ;
	else
		return null;
}

/**
* Prints debug message to Log.log, or to standard output
* if no log is set.
* 
* @param s text to be emitted
*/
static void DEBUG(String s)
{
	try
	{
		// Falls back to standard output when Log.log is null.
		if (Log.log != null)
			Log.log.println (s) ;
		else
			System.out.println (s) ;
	}
	catch (Throwable t)
	{
		System.err.println ("Error in MessageCatalog debug : "+t) ;
	}
}

/**
* Return the name of this catalog
*/
public String getCatalogName()
{
	// Example: catalog "app" with parent "util" gives "app:util".
	if (parentCatalog != null)
		return (new String (catName+":"+parentCatalog.getCatalogName())) ;
	else
		return (catName) ;
}	
}
