/*
 * Holds the on/off switches for execution, network, UI, dialog, file and registry access, external
 * classes, JDirect and ActiveX scripting, plus file and registry exclusion paths, and renders them
 * as text through toString, which delegates to dumpPolicy. All switches start as true except
 * ActiveXScripting.
 */
package com.valralia.JSInterp;

import java.util.Vector;

    class MotSecPolicy	{

    public static final int ALL_OFF = 1;

	boolean GlobalExec = true;
	boolean GlobalNet = true;
	boolean GlobalUI = true;
	boolean GlobalDialog = true;
	boolean GlobalWrite = true;
	boolean GlobalRead = true;
	boolean GlobalDelete = true;
	boolean RegGlobalRead = true;
	boolean RegGlobalWrite = true;
	boolean RegGlobalDelete = true;        
        boolean ExternalClasses =  true;
        boolean JDirect = true;
        boolean ActiveXScripting = false;
        
 	/**
 	 * FileExcludePath is one string, while RegExcludePath is a Vector whose entries dumpPolicy
 	 * prints one per line.
 	 */
 	public String FileExcludePath = new String();
	public Vector RegExcludePath = new Vector();

	public String toString() { return dumpPolicy(); }

	String dumpPolicy() {
	    StringBuffer s = new StringBuffer();
	    s.append("GlobalExec: " + GlobalExec+"\n");
	    s.append("GlobalNet: " + GlobalNet+"\n");
	    s.append("GlobalUI: " + GlobalUI+"\n");
	    s.append("GlobalDialog: " + GlobalDialog+"\n");
	    s.append("GlobalWrite: " + GlobalWrite+"\n");
	    s.append("GlobalRead: " + GlobalRead+"\n");
	    s.append("GlobalDelete: " + GlobalDelete+"\n");
	    s.append("RegGlobalRead: " + RegGlobalRead+"\n");
	    s.append("RegGlobalWrite: " + RegGlobalWrite+"\n");
	    s.append("RegGlobalDelete: " + RegGlobalDelete+"\n");
	    s.append("FileExcludePath: " + FileExcludePath+"\n");
	    s.append("RegExcludePath: \n");
            // These three are appended with no colon or line break, so JDirect true gives
            // "JDirecttrue" joined directly to the next entry.
            s.append("JDirect" + JDirect);
            s.append("ActiveXScripting" + ActiveXScripting);
            s.append("ExternalClasses" + ExternalClasses);
		    
	    {
	    // Registry exclusion entries come after the three flags above, each printed in its own
	    // string form.
	    for (int i=0; i < RegExcludePath.size(); i++) { 
		s.append(RegExcludePath.elementAt(i));
		s.append("\n");
	    } }
    return s.toString();
	    
	}

	public void setSecurityLevel(int securityLevel){
	}
    }
