/*
 * Checks each method dispatch reported through IMethodCheckListener against a table of deprecated
 * signatures. The constructor reads two flags from preferences and loads that table. dispatchCheck
 * then turns each call into a MethodSig and looks up its text form in the table. On a hit it logs
 * the call, can queue a warning on the shared MetaFrame (written out later by MetaFrame.End), and
 * can abort the call by throwing MethodCheckException.
 */
package com.valralia.api;

import com.valralia.JSInterp.IMethodCheckListener;
import com.valralia.JSInterp.MethodCheckException;
import com.valralia.util.MotivePrefs;
import com.valralia.util.VendorPrefs;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class MethodLogger implements IMethodCheckListener {

    MetaFrame mf;
    boolean logDepricated = true;
    boolean throwDepricated = false;

    Hashtable calls = null;

    Hashtable depricated = null;

    final static String THROW_DEP_KEY = "GlobalSettings.depricated.throw";
    final static String LOG_DEP_KEY = "GlobalSettings.depricated.log";

    /**
     * Each flag reads the vendor-specific preference first and falls back to the global one only
     * when the vendor value is null. If neither is set, the field defaults stand: logging on,
     * throwing off.
     */
    public MethodLogger(MetaFrame mf, String vendor)
    {
	this.mf = mf;

	new VendorPrefs(vendor);
	String t = VendorPrefs.getProperty(THROW_DEP_KEY, null);
	if( t == null )
	    t = MotivePrefs.getProperty(THROW_DEP_KEY);
	if( t != null )
	    throwDepricated = boolValue(t);

	t = VendorPrefs.getProperty(LOG_DEP_KEY, null);
	if( t == null )
	    t = MotivePrefs.getProperty(LOG_DEP_KEY);
	if( t != null )
	    logDepricated = boolValue(t);

	ApiLog.log.println("Depricated Methods: logging = "+logDepricated+" , throw = "+throwDepricated);

	calls = new Hashtable();

	// Only the keys of the "depricated" bundle matter, and each is stored with an empty value. A
	// key must match MethodSig.toString text exactly to be found. If the bundle is missing, the
	// table stays empty and no call is ever flagged.
	depricated = new Hashtable();
	try {
	    PropertyResourceBundle r = (PropertyResourceBundle)ResourceBundle.getBundle("depricated");
	    Enumeration e = r.getKeys();

	    while( e.hasMoreElements() ){
		String key = (String)e.nextElement();
		ApiLog.log.println("depricated: "+key);
		depricated.put(key, "");
	    }
	} catch(MissingResourceException e){
	    ApiLog.log.println("No depricated.properties");
	}

    }

    public void dispatchCheck(Class cls, String mname, Class[] args,
			      String mapname, int linenum)
	throws MethodCheckException
    {
	// With both flags off there is nothing to do, so no signature is built.
	if( !logDepricated && !throwDepricated )
	    return;

	MethodSig sig = new MethodSig(cls, mname, args);

	// For example, String.substring called with (int,int) is looked up as
	// "java.lang.String.substring(int,int)".
	String dep = (String)depricated.get(sig.toString());
	if( dep != null ){
	    StringBuffer warning = new StringBuffer();
	    warning.append("Depricated Method : ");
	    warning.append(sig.toString());

	    ApiLog.log.println("Map "+mapname+":"+linenum+" : "+warning.toString());

	    if( logDepricated )
		mf.recordPluginWarning(mapname, linenum, warning.toString());

	    // The warning is recorded before the throw, so when both flags are on the call is both
	    // logged and aborted.
	    if( throwDepricated ){
		ApiLog.log.println("Throw MethodCheckException()");
		throw new MethodCheckException(sig.toString()+" is depricated");
	    }
	}
    }

    private String buildSignature(Class cls, String name, Class[] args)
    {
	StringBuffer sig = new StringBuffer();
        if( cls != null )
            sig.append(cls.getName());
	return sig.toString();
    }

    /**
     * Only the first character is checked, so "yes", "True" and "1" are true, and "no", "false" or
     * "0" are false.
     */
    private boolean boolValue(String t)
    {
        if( t == null )
            return false;
        char firstChar = t.charAt(0);
        switch( firstChar ){
        case 'y':
        case 'Y':
        case 't':
        case 'T':
        case '1':
            return true;
        default:
            return false;
        }
    }

}
