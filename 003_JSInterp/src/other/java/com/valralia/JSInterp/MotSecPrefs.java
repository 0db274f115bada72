/*
 * Reads a security preferences file named at construction into a MotSecPolicy and returns it from
 * read(). A StreamTokenizer walks the file word by word. Each recognized keyword, matched without
 * regard to case, is followed by a separator and a value, and getSecSetting turns that value into
 * one boolean flag on the policy. The bracketed section headers switch to reading exclusion paths
 * line by line, straight from the same BufferedReader the tokenizer wraps, so those lines are used
 * up before the tokenizer resumes. The two section readers call each other when one section
 * directly follows the other.
 */
package com.valralia.JSInterp;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.Vector;

/** @nodoc */
public class MotSecPrefs {
	
	String motprefs = null;
	/**
	 * Policy filled in by read(). It is created once in the constructor, so repeated read() calls
	 * on the same object update the same policy.
	 */
	MotSecPolicy secpol;

	public MotSecPrefs(String motprefs)	{
		this.motprefs = motprefs;
		secpol = new MotSecPolicy();
	}
	public MotSecPolicy read() throws IOException { 

		BufferedReader br = new BufferedReader(new FileReader(motprefs));
		StreamTokenizer mprefs = new StreamTokenizer(br);
		// End-of-line tokens are reported but not acted on; the loop needs only words and end of
		// file.
		mprefs.eolIsSignificant(true);
		System.out.println("starting reading");
		String tokstr;
		String pathstr=""; 
		// Making '[', ']' and '_' word characters keeps keys such as Global_Write and headers such
		// as [ExcludePaths] as single word tokens.
		mprefs.wordChars('[', '['); 
		mprefs.wordChars(']', ']'); 
		mprefs.wordChars('_', '_'); 
		
		
		while ( true )	{
			mprefs.nextToken();
			if (mprefs.ttype == mprefs.TT_WORD) {
				tokstr = mprefs.sval;
				if (tokstr.equalsIgnoreCase("Global_Write") ) {
					secpol.GlobalWrite = (getSecSetting(mprefs)) ? true : false;  
				}
				if (tokstr.equalsIgnoreCase("Global_Read") ) {
					secpol.GlobalRead = (getSecSetting(mprefs)) ? true: false;  
				}
				if (tokstr.equalsIgnoreCase("Global_Delete") ) {
					secpol.GlobalDelete  = (getSecSetting(mprefs)) ? true: false;  
				}
				if (tokstr.equalsIgnoreCase("Global_Exec") ) {
					secpol.GlobalExec  = (getSecSetting(mprefs)) ? true: false;  
				}
				if (tokstr.equalsIgnoreCase("Reg_Global_Write") ) {
					secpol.RegGlobalWrite  = (getSecSetting(mprefs)) ? true: false;  
				}
				if (tokstr.equalsIgnoreCase("Reg_Global_Read") ) {
					secpol.RegGlobalRead  = (getSecSetting(mprefs)) ? true: false;  
				}
				if (tokstr.equalsIgnoreCase("Reg_Global_Delete") ) {
					secpol.RegGlobalDelete  = (getSecSetting(mprefs)) ? true: false;  
				}
				if (tokstr.equalsIgnoreCase("Global_Net") ) {
					secpol.GlobalNet  = (getSecSetting(mprefs)) ? true: false;  
				}
				if (tokstr.equalsIgnoreCase("Global_UI") ) {
					secpol.GlobalUI  = (getSecSetting(mprefs)) ? true: false;  
				}
				if (tokstr.equalsIgnoreCase("Global_Dialog") ) {
					secpol.GlobalDialog  = (getSecSetting(mprefs)) ? true: false;  
				}
				if (tokstr.equalsIgnoreCase("GLOBAL_JDIRECT") ) {
					secpol.JDirect  = (getSecSetting(mprefs)) ? true: false;  
				}
				if (tokstr.equalsIgnoreCase("ExternalClasses") ) {
					secpol.ExternalClasses  = (getSecSetting(mprefs)) ? true: false;  
				}
				if (tokstr.equalsIgnoreCase("GLOBAL_ACTIVEX") ) {
					secpol.ActiveXScripting  = (getSecSetting(mprefs)) ? true: false;  
				}
				// Headers must match exactly, case included. tokstr becomes the line that ended
				// the section, null at end of file, or an empty string when the other section was
				// read as well.
				if (tokstr.equals("[ExcludePaths]") ) {
					tokstr = getExPaths(tokstr,br);
					
				}
				if (tokstr != null && tokstr.equals("[RegExcludePaths]") ) {
					tokstr = getRegExPaths(tokstr,br);
				}
			}
			if (mprefs.ttype  == mprefs.TT_EOF ) {
			break;
			}
			
		}
		
		return secpol;
	}
	
	public static void main(String[] args) {
		MotSecPrefs mprefs;
		try {
			// Any exception, including one from a missing argument, is caught and ignored.
			mprefs = new MotSecPrefs(args[0]);
			mprefs.read();
		} catch (Exception e)	 {
			
		}
	}
	private boolean getSecSetting(StreamTokenizer mprefs) throws IOException {
		// skip the separator token before the value
		mprefs.nextToken();
		// Only the word "y" gives true, and any other word gives false. With the tokenizer's
		// default number parsing, "Global_Write = 1" yields a number token and throws IOException.
		if (mprefs.nextToken() == mprefs.TT_WORD ) {
			if (mprefs.sval.equals("y"))
			return true;
			else return false;
		}  else throw new IOException();
	}
	/**
	 * Collects trimmed non-blank lines until end of file or a line containing '['. It drops one
	 * trailing '\' or '/' from each and stores them joined by newlines, so C:\temp\ is stored as
	 * C:\temp followed by a newline.
	 */
	private String getExPaths (String tokstr, BufferedReader mprefs)throws IOException {
		String pathstr; 
		StringBuffer paths = new StringBuffer();
		
		
		pathstr = mprefs.readLine();
		
		while ( !(pathstr == null || pathstr.indexOf("[") != -1) )  {
			pathstr = pathstr.trim();
			if (pathstr.length()  !=  0 )	{
				System.out.println("[ExPath]"+pathstr+"");
				if ((pathstr.endsWith("\\")) || (pathstr.endsWith("/")) )	{ 
					pathstr= pathstr.substring(0, pathstr.length()-1);
				}
				paths.append(pathstr);
				paths.append("\n");
			}
			pathstr = mprefs.readLine();
		}
		secpol.FileExcludePath = paths.toString();
		if (pathstr != null && pathstr.indexOf("[RegExcludePaths]") != -1)	{	
			pathstr=getRegExPaths(pathstr,mprefs);
			pathstr ="";
		}
		return(pathstr);
	}	
	/**
	 * Same scan as getExPaths, but only a trailing '\' is dropped, and the paths are kept as
	 * separate Vector elements in RegExcludePath.
	 */
	private String getRegExPaths (String tokstr, BufferedReader mprefs)throws IOException {
		String pathstr; 
		Vector paths = new Vector();
		
		pathstr = mprefs.readLine();
		while ( !(pathstr == null || pathstr.indexOf("[") != -1) )  {
			pathstr = pathstr.trim();
			if (pathstr.length()  !=  0 )	{
				System.out.println("[RegExPath]"+pathstr+"");
				if ((pathstr.endsWith("\\")) )	{ 
					pathstr= pathstr.substring(0, pathstr.length()-1);
				}
				
				paths.addElement(pathstr);
			}
			pathstr = mprefs.readLine();
		}
		secpol.RegExcludePath = paths;
		if (pathstr != null && pathstr.indexOf("[ExcludePaths]") != -1)	{	
			pathstr=getExPaths(pathstr,mprefs);
			pathstr ="";
		}
		return(pathstr);
	}
}
