package com.valralia.JSInterp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

/**
 *  implement some basic unix operations
 */
public class os
{
  /**
   * The shell keeps its own current directory here, which starts at the root and is separate from
   * the JVM's working directory.
   */
  static String path = "/";
  
  /**
   *  run a system command and return the output as a string
   * @param cmd command to run
   * @return output of the command
   */
  public static String exec( String cmd )
  {
    // Any exec or read failure is printed and makes this method return null instead of output.
    try {
      Runtime rt = Runtime.getRuntime();
      Process p = rt.exec( cmd );
      InputStream is = p.getInputStream();
      byte[] sbuf = new byte[1024];
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      int n;

      // Only stdout is collected, and the command's output is echoed as well as returned.
      while( ( n = is.read( sbuf ) ) != -1 )
	bos.write( sbuf, 0, n );

      byte[] b = bos.toByteArray();
      String s = new String( b );
      System.out.print( s );
      return s;
    }
    catch( Exception e )
    {
      JS.println( e );
    }

    return null;
  }

  /**
   *  print out a list of processes running on the system
   */
  public static void ps()
  {
    // Only the numeric entries under /proc are processes; other names are skipped.
    String[] pids = ( new File( "/proc" ) ).list();

    for( int i = 0; i < pids.length; i++ )
    {
      try
      {
	Integer.parseInt( pids[i] );
      }
      catch( NumberFormatException nfe )
      {
	continue;
      }

      try
      {
	FileInputStream is = new FileInputStream( "/proc/" + pids[i] + "/status" );
	// The first line of the status file is cut at index 6, which drops the "Name:" label and the
	// character after it. A line shorter than that throws, and the process is left out of the
	// listing.
	String name = readln( is ).substring( 6 );
	is.close();

	is = new FileInputStream( "/proc/" + pids[i] + "/cmdline" );
	// cmdline separates its arguments with NUL bytes, and readln turns each one into a space. An
	// empty cmdline gives null, and the name from status is printed instead.
	String command_line = readln( is );
	is.close();
	if( command_line != null )
	  System.out.println( pids[i] + "\t" + command_line );
	else
	  System.out.println( pids[i] + "\t" + name );
      }
      catch( IOException ioe )
      {
      }
    }
  }

  private static String adjdir( String dirname )
  {
    // Relative names are joined to path. The check for "/" avoids a double slash, so "tmp" becomes
    // "/tmp" at the root and "/a/tmp" under "/a". An empty name throws.
    char c = dirname.charAt( 0 );
    if( c != '/' )
      dirname = ( path.equals( "/" ) ) ? path + dirname :
    path + "/" + dirname;
    return dirname;
  }
  
  /**
   * Change directory to the root
   * @see #cd(String)
   */
  public static void cd()
  {
    cd( "/" );
  }
  
  /**
   *  change the current directory
   *  @param dirname name of the new directory
   */
  public static void cd( String dirname )
  {
    dirname = adjdir( dirname );
    File f = new File( dirname );
    if( !f.isDirectory() )
    {
      JS.println( dirname + ": not a directory" );
      return;
    }
    path = dirname;
    System.out.println( "new path: " + path );
  }
  
  /**
   *  print the current working directory
   */
  public static void pwd()
  {
    System.out.println( "path: " + path );
  }

  /**
   *  get a listing of the contents of the directory
   * @see #dir(String)
   */
  public static void dir()
  {
    dir( path );
  }

  /**
   *  get a listing of the contents of the directory
   *  @param dirname name of the directory to list
   */
  public static void dir( String dirname )
  {
    dirname = adjdir( dirname );
    String[] ds = ( new File( dirname ) ).list();

    System.out.println( "directory listing: " + dirname );
    if( ds == null )
    {
      JS.println( "error reading directory" );
      return;
    }
    for( int i = 0; i < ds.length; i++ )
    {
      File f = new File( dirname, ds[i] );
      if( f.isDirectory() )
	System.out.print( "<dir> " );
      else
	System.out.print( "      " );
      System.out.print( ( f.length() + "\t" ) );
      System.out.println( f.getName() );
    }
  }

  /**
   *  get a copy of a file, print it
   *  @param filename name of the file to get
   */
  public static void get( String filename ) throws IOException, FileNotFoundException
  {
    filename = adjdir( filename );
    byte[] sbuf = new byte[1024];
    FileInputStream is = new FileInputStream( filename );
    int n;

    while( ( n = is.read( sbuf ) ) != -1 )
      System.out.print( new String( sbuf, 0, n ) );

    is.close();
  }

  /**
   *  read a line of text
   *  @param is input stream to read a line from
   *  @return the string read
   */
  public static String readln( InputStream is ) throws IOException
  {
    byte[] sbuf = new byte[1024];
    int i;
    
    // At most 1024 bytes are read, and a longer line is cut off at that length. A line ending in
    // "\r\n" leaves the '\n' unread in the stream.
    for( i = 0; i < sbuf.length; i++ )
    {
      int c = is.read();
      if( c == -1 || c == '\n' || c == '\r' )
	break;
      if( c == 0 )
	c = ' ';
      sbuf[i] = (byte)c;
    }

    // An empty line and end of stream both give null.
    if( i == 0 )
      return null;

    return new String( sbuf, 0, i );
  }

  /**
   *  run a command given the arguments specified in args
   * @param n number of arguments
   * @param args the arguments
   */
  public static void run_cmd( int n, String[] args )
  {
    try
    {
      Class c = os.class;
      // args[0] is the method name. The other n-1 values are passed as strings, so only methods of
      // os whose parameters are all String can be called.
      Object[] java_args = new Object[n - 1];

      for( int j = 1; j < n; j++ )
	java_args[j - 1] = args[j];

      Class[] cl = new Class[java_args.length];
      for( int j = 0; j < java_args.length; j++ )
	cl[j] = java_args[j].getClass();
      Method m = c.getMethod( args[0], cl );
      m.invoke( null, java_args );
    }
    catch( Exception e )
    {
      JS.println( e );
    }
  }

  /**
   *  a crude unix shell
   */
  public static void sh()
  {
    byte[] buf = new byte[1024];
    String[] toks = new String[100];

    for( ; ; )
      try
      {
	System.out.print( "sh> " );
	System.out.flush();
    
	// A single read is treated as one command line of at most 1024 bytes. At most 100 tokens fit
	// in toks, and the typed words are matched to methods of os through run_cmd.
	int bytes_read = System.in.read( buf );
    
	StringTokenizer st = new StringTokenizer( new String( buf, 0, bytes_read ) );
	int tok_ind = 0;
    
	while( st.hasMoreTokens() )
	  toks[tok_ind++] = st.nextToken();
    
	if( tok_ind > 0 )
	{
	  if( toks[0].equals( "exit" ) )
	    return;
	  run_cmd( tok_ind, toks );
	}
      }
      catch( IOException ioe )
      {
	JS.println( "ioe: " + ioe );
      }
  }

  /**
   *  run a simple unix shell
   *  @param args command line arguments
   *  @see #sh()
   */
  public static void main( String args[] )
  {
    sh();
  }
}
