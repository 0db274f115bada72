/*
 * A PrintWriter that sends everything to System.out and writes a timestamp in the form
 * HH:mm:ss.SSS : before the value of each println. print and write output goes straight through
 * with no stamp, so print("a") followed by println("b") puts the stamp between a and b. close does
 * nothing, so System.out stays open, and checkError always returns false.
 */
package com.valralia.util;

import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimePrintWriter extends PrintWriter
{
	public void println (boolean x)
	{
		printTime() ;
		System.out.println (x) ;
	}	
	public void println (char x)
	{
		printTime() ;
		System.out.println (x) ;
	}	
	public void println (int x)
	{
		printTime() ;
		System.out.println (x) ;
	}	
	public void println (long x)
	{
		printTime() ;
		System.out.println (x) ;
	}	
	public void close() {}
	public void println (float x)
	{
		printTime() ;
		System.out.println (x) ;
	}	
	public void println (double x)
	{
		printTime() ;
		System.out.println (x) ;
	}	
	public void println (char[] x)
	{
		printTime() ;
		System.out.println (x) ;
	}	
	public void println (String x)
	{
		printTime() ;
		System.out.println (x) ;
	}	
	public void println (Object x)
	{
		printTime() ;
		System.out.println (x) ;
	}	
	/**
	 * A single instance shared by all writers; its trailing colon and space separate the stamp
	 * from the text.
	 */
	static SimpleDateFormat format =
		new SimpleDateFormat ("HH:mm:ss.SSS : ") ;
	TimePrintWriter (Writer out)
	{
		super (new PrintWriter(System.out)) ;
	}
	public void write(int c)
	{
		System.out.write(c) ;
	}	
	public void write(char[] buf, int off, int len)
	{
		System.out.print (new String (buf, off, len)) ;
	}	
	public boolean checkError()
	{
		return (false) ;
	}	
	public void write(char[] buf)
	{
		System.out.print (new String (buf)) ;
	}	
	public void write(String s, int off, int len)
	{
		// Writes the len characters starting at off: off 2 and len 3 on abcdef writes cde.
		System.out.print (s.substring(off,off+len)) ;
	}	
	public void write(String s)
	{
		System.out.print (s) ;
	}	
	public void flush()
	{
		System.out.flush() ;
	}	
	public void print (boolean x)
	{
		System.out.print (x) ;
	}	
	public void print (char x)
	{
		System.out.print (x) ;
	}	
	public void print (int x)
	{
		System.out.print (x) ;
	}	
	public void print (long x)
	{
		System.out.print (x) ;
	}	
	public void print (float x)
	{
		System.out.print (x) ;
	}	
	public void print (double x)
	{
		System.out.print (x) ;
	}	
	public void print (char[] x)
	{
		System.out.print (x) ;
	}	
	public void setError()
	{
	}	
	public void print (String x)
	{
		System.out.print (x) ;
	}	
	public void print (Object x)
	{
		System.out.print (x) ;
	}	

	/**
	 * Reads the clock on each call, so each println carries its own time.
	 */
	static void printTime()
	{
		Date d = new Date() ;
		System.out.print (format.format(d)) ;
	}
}
