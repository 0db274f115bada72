/*
 * A PrintWriter that swallows output: each overridden print, println and write method is empty,
 * and flush, close and setError do nothing. It can be passed wherever a writer is required but no
 * output is wanted.
 */
package com.valralia.util;

import java.io.PrintWriter;
import java.io.Writer;

public class NullPrintWriter extends PrintWriter
{	
	public void println (char[] x) {}
	public void println( long x){}
	public void println( float x){}
	public void close() {}
	public void println( double x){}
	public void println( char x){}
	public void println( int x){}
	public void println( Object x){}
	NullPrintWriter (Writer out)
	{
		super (new PrintWriter(System.out)) ;
	}
	public void write( int c){}
	public void write( char[] buf, int off, int len){}
	/**
	 * Always false, since nothing is written and setError is a no-op.
	 */
	public boolean checkError() {return (false);}
	public void write( char[] buf){}
	public void write( String s, int off, int len){}
	public void write( String s){}
	public void flush(){}
	public void println(String s){}
	public void println(boolean x){}
	public void print( Object o){}
	public void setError(){}
	public void print( boolean x){}
	public void print( char c){}
	public void print( int i){}
	public void print( long l){}
	public void print( float f){}
	public void print( double d){}
	public void print( char[] s){}
	public void print( String s){}
}
