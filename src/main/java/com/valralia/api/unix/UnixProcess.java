package com.valralia.api.unix;

import com.valralia.api.ApiLog;
import com.valralia.api.MapApi;
import com.valralia.api.MapError;
import com.valralia.api.MetaFrame;
import com.valralia.api.MotiveInternalException;
import com.valralia.api.XMLEntity;
import com.valralia.util.StringUtils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * This class represents a running process. The process can be an executable
 * or a shell script. An instance of this object can be used to access
 * std-out and std-err, wait for the process to complete, and retrieve the
 * exit code.
 */
public
class UnixProcess
    implements Runnable
{
  
  // Local constants to convert 0,1,2 to keywords
  final static int STDIN_STREAM = 0;
  final static int STDOUT_STREAM = 1;
  final static int STDERR_STREAM = 2;

  // Language requested for commands started through "execute".

  final static String COMMAND_LANG="C";


  /**
   * Maps command tags to comma-separated argument lists for the current OS; execute reads it.
   */
  static PropertyResourceBundle props = null;
  static
  {
    // Load the command Resource Bundle for this OS.
    String props_name = "com.valralia.api.unix.command-"
                        + MapApi.osName;
    try
    {
      props = (PropertyResourceBundle) 
        ResourceBundle.getBundle( props_name );
    }
    catch ( MissingResourceException e )
    {
      System.err.println( "Cannot load resource data : " 
                          + props_name );
      try
      {
        // Falls back to an empty bundle so props is not left null when the OS bundle is missing.
        props = new EmptyBundle( props_name );
      }
      catch(IOException f){}
    }
  }

  // Merge the given entries into the current environment
  private String[] mergeEnv( String[] addenvp )
  {
    // Builds the current environment merged with the given entries, where an entry overrides a
    // current variable of the same name.
    ApiLog.log.println( "mergeEnv()" );
    // A null list means no override and returns null instead of the current environment.
    if ( addenvp == null ) return null;
    for ( int i=0; i<addenvp.length; i++ )
    {
      ApiLog.log.println( "new env " + addenvp[ i ] );
    }
    String[] rval;
    String[] env = UnixNative.GetEnvList();
    ApiLog.log.println( "curent env length = " + env.length );
    for ( int i=0; i<env.length; i++ )
    {
      ApiLog.log.println( "Current env " + env[ i ] );
    }
    int idx = 0;
    Properties props = new Properties();
    for( int i=0; i<env.length; i++ )
    {
      int delim = env[ i ].indexOf('=');
      // Entries without '=' or with an empty name (delim 0) are skipped.
      if ( delim > 0 )
      {
	props.put( env[ i ].substring( 0, delim ),
		   env[ i ].substring( delim+1 ) );
      }
    }
    // Added second so these values overwrite current ones with the same key.
    for( int i=0; i<addenvp.length; i++ )
    {
      int delim = addenvp[ i ].indexOf('=');
      if ( delim > 0 )
      {
	props.put( addenvp[ i ].substring( 0, delim ),
		   addenvp[ i ].substring( delim+1 ) );
      }
    }
    // The output order follows the Properties hash order, not the input order.
    Enumeration e = props.propertyNames();
    rval = new String[ props.size() ];
    int i = 0;
    while ( e.hasMoreElements() )
    {
      String key = (String) e.nextElement();
      String val = props.getProperty( key );
      // For example, the key LANG and value C become "LANG=C".
      rval[ i++ ] = key + "=" + val;
    }
    return rval;
  }

  /**
   * Stays null only if exec fails, and the accessors catch that by handling NullPointerException.
   */
  private Process process = null;
  private String[] argv;
  private DrainStream outStreamThread;
  private DrainStream errStreamThread;
  private boolean isBackground = false;
  
  /**
   * Seconds before the watchdog destroys the process; 0 disables it.
   */
  private int timeout = 0;
  private Thread watchdog = null;
  
  
  /**
   * This normally package protected constructor instantiates a process
   * for running the command specified by 'command'.  Since many methods
   * will be using this routine, it easily allows timeouts and background
   * running of the processes.
   * @param         Array of Strings containing the commands to be run
   * @param         Optional environment replacement string.
   * @param         number of seconds to allow the command to run.
   *                if this parameter is set to 0 then there will be no
   *                timeout.
   * @param         isBackground, if true then the command will be run
   *                in the background and thus this method will return
   *                immediately. Otherwise it will not return until the
   *                command terminates.
   */
  UnixProcess( String[] command, String[] environment, 
               int seconds, boolean isBackground )
    throws IOException, InterruptedException
  {
    // Runs the command, starts drain threads for stdout and stderr, and unless backgrounded blocks
    // until it exits.
    timeout = seconds;
    this.isBackground = isBackground;

    // Save the argv array used to execute the process.
    argv = new String[ command.length ];
    // argv is copied so later changes to the caller's array do not change getCommand.
    System.arraycopy( command, 0, argv, 0, command.length );



    // Lauch the process using using "Runtime", the process's
    // std-out,std-err can be retrived using, "readStdout" or
    // "getOutputString" or "getErrorString".  Exit code
    // can be retrieved with "getExitCode".
    Runtime rt = Runtime.getRuntime();

    // The merged environment, or null (the child inherits this JVM's) when none is given.
    String[] envp = mergeEnv( environment );

    for (int i = 0 ; i < command.length ; i++) {
      ApiLog.log.println( "argv[" +
                          i + "] = " +
                          command[ i ] );
    }

    // exec with an array avoids shell parsing, so each element reaches the child as one argument.
    process = rt.exec( command , envp );

    // Spawn two threads to separately drain std-out 
    // and std-err into strings.
    outStreamThread =
      new DrainStream( process.getInputStream(), "stdoutReader" );
    // Both streams are drained on their own threads so a child that fills a pipe buffer cannot
    // block before waitFor.
    outStreamThread.start();

    errStreamThread =
      new DrainStream( process.getErrorStream(), "stderrReader" );
    errStreamThread.start();
    
    // Give the streams a little time to get set up.
    Thread.sleep(50);
          
    // Manage the command with and optional timeout and optional
    // backgrounding.
    monitor();
    
    // Unless this process is to be run in the background 
    // then wait around for it to finish.
    if ( !this.isBackground )
    {
      ApiLog.log.println( "waitFor : " + getCommand() );
      // Waiting comes after monitor starts, so a timed-out process is destroyed and waitFor
      // returns.
      process.waitFor();
      ApiLog.log.println( "waitFor done : " + getCommand() );
      // Interrupts the watchdog so it does not destroy a process that already finished.
      stopMonitor();
    }
  }

  /*
   * Returns the next line in the specified stream buffer or "null"
   * if at the end of buffer.  OutputStream with sync to buffer
   * any newly arrived output to the buffer.
   * @param         stream to obtain the output from.
   *                Where this is one of the constants, 
   *                "STDOUT_STREAM" or "STDERR_STREAM"
   */
  private String readLine( int stream )
     throws IOException
  {
    String s = null;
    // Any other stream number, including STDIN_STREAM, returns null.
    switch ( stream )
    {
    case STDOUT_STREAM:
      s = outStreamThread.readLine();
      break;
             
    case STDERR_STREAM:
      s = errStreamThread.readLine();
      break;
    }
    return s;
  }
  
  /*
   * Returns the next line in the process std-out buffer or "null"
   * if at the end of buffer.  OutputStream with sync to buffer
   * any newly arrived output to the buffer.
   */
  public String readStdout()
     throws IOException
  {
    return outStreamThread.readLine();
  }

  /*
   * Returns the next line in the process std-err buffer or "null"
   * if at the end of buffer.  OutputStream with sync to buffer
   * any newly arrived output to the buffer.
   */
  public String readStderr()
     throws IOException
  {
    return errStreamThread.readLine();
  }
  
  
  /**
   * Joins the lines read so far with "\n"; there is no trailing newline, and a read error keeps
   * what was gathered.
   */
  private String getOutputAsString( int stream )
  {
    StringBuffer output = new StringBuffer();
    try
    {
      while (true)
      {
        String s = readLine(stream);
        if ( s == null ) break;
        // Adding the separator only before later lines means lines "a","b" give "a\nb".
        if ( output.length() != 0 ) output.append( "\n" );
        output.append( s );
      }
    }
    catch( IOException e) {}
      
    return output.toString();
  }
  
  /**
   * Returns all of the STDOUT as a String. This will only
   * return output that has occurred up to the point where
   * this routine is called. It will not block waiting for
   * command to completes.
   * @return        String containing STDOUT
   */
  public String getOutputString()
  {
    return getOutputAsString( STDOUT_STREAM );
  }

  /**
   * Returns all of the STDERR as a String. This will only
   * return output that has occurred up to the point where
   * this routine is called. It will not block waiting for
   * command to completes.
   * @return        String containing STDERR
   */
  public String getErrorString()
  {
    return getOutputAsString( STDERR_STREAM );
  }

  /**
   * Wait for the command to complete 
   * @return        int exit code
   */
  public int waitFor()
    throws InterruptedException
  {
    ApiLog.log.println( "waitFor : " + getCommand() );
    int rval = process.waitFor();
    ApiLog.log.println( "waitFor done : " + getCommand() );
    return rval;
  }

  /**
   * Get the commands exit code. Returns -1 if the command has not
   * terminated yet or no process exists.
   * @return        exit code for the command
   */
  public int getExitCode()
  {
    try
    {
      ApiLog.log.println( "exitValue : " + getCommand() );
      // exitValue throws IllegalThreadStateException while the child runs, which maps to -1.
      int rval = process.exitValue();
      ApiLog.log.println( "exitValue done : " + getCommand() );
      return rval;
    }
    catch( IllegalThreadStateException e )
    {
      ApiLog.log.println( "Process has not exited yet!" );
      return -1;
    }
    catch( NullPointerException e )
    {
      // A null process also yields -1, so -1 cannot be told apart from a real exit code of -1 or a
      // running process.
      return -1;
    }
  }
  
  /**
   * Returns true if the command is still running.
   * @return        true if command is still running else false if done
   */
  public boolean isRunning()
  {
    try
    {
      // Running state is taken from whether exitValue throws.
      process.exitValue();
      return false;
    }
    catch( IllegalThreadStateException e )
    {
      return true;
    }
    catch( NullPointerException e )
    { 
      return false;
    }
  }
  
  /**
   * Returns the called command name.
   * @return        String containing command
   */
  public String getCommand()
  {
    StringBuffer buf = new StringBuffer();
    
    for( int i=0; i<argv.length; i++ )
    {
      if ( i > 0 ) buf.append( " " );
      buf.append( argv[i] );
    }
    return buf.toString();
  }
  
  /**
   * Checks the exit code and throws an exception with any
   * std-err output if the the exit code was non-zero. If exit
   * code was zero this routine does nothing and returns. 
   * @param         toThrowInternal throw MotiveInternalException if true
   */ 
  public
  void checkExitCode( boolean toThrowInternal )
    throws Exception
  {
    // Throws IllegalThreadStateException if the process is still running, so call this only after
    // it ends.
    int exitCode = process.exitValue();
    if ( exitCode != 0 )
    {
      String stderr = getErrorString();
      // For example, exit 2 with stderr "no file" gives "(2) no file"; with empty stderr, just
      // "2".
      String reason = stderr.equals("") ?
                      Integer.toString(exitCode) :
                      "(" + exitCode + ") " + stderr;
      if ( toThrowInternal )
      {
        throw new MotiveInternalException( reason );
      }
      else
      {
        throw new Exception( reason );
      }
    }
  }

  /**
   * Writes the remaining lines of the chosen stream to path, one per line.
   */
  public
  void toFile( int stream, String path )
  {
    PrintWriter pw;
    try
    {
      // If the file cannot be opened nothing is written and the stream is not consumed.
      pw = new PrintWriter( new FileWriter( path ) );
    }
    catch( IOException e )
    {
      return;
    }
    
    String line;
    while( 1 == 1 )
    {
      try
      {
        line = readLine( stream );
      }
      catch( IOException e )
      {
        // On a read error this returns without closing the writer.
        return;
      }
      if( line == null )
      {
        break;
      }
      pw.println( line );
    }
    pw.close();
  }

  /**
   * The toAttachment method retrieves the current output (STDOUT or
   * STDERR) from a process and returns it in a temporary
   * file as an attachment.
   *
   * @param mframe    MetaFrame to add attachment to
   * @param stream    specifies output stream (STDOUT or STDERR)
   * @param type      type of attachment
   * @param name      actual name of attachment
   * @param alias     alias to use when storing attachment in metaframe
   *
   */
  public
  void toAttachment( MetaFrame mframe, int stream,
                     String type, String name, String alias )
  {
    // The temp file is named in the current directory with prefix "map".
    String temp = UnixNative.TempName( ".", "map" );
    toFile( stream, temp );
    // Picks the AddXref overload that takes an alias only when one is given.
    if( alias != null )
    {
      mframe.AddXref( type, name, alias, temp, type, true );
    }
    else
    {
      mframe.AddXref( type, name, temp, type, true );
    }
  }

  /**
   * The toXML method retrieves the current StdOut output from a
   * process and returns it as an XML entity tree.
   *
   * @param entity      initial XML entity to add to
   * @param begin       prefix of a token that opens a child entity
   * @param end         prefix of a token that closes a child entity
   * @param lineDelims  token delimiters within a line ("\n" if null)
   * @param nameValSep  separator between attribute name and value
   *
   */
  public
  XMLEntity toXML( XMLEntity entity, String begin, String end,
                   String lineDelims, String nameValSep)
  {
    XMLEntity    e;
    String       s;
    String       name, value;
    String       token;
    int          delim;
    Stack        st        = new Stack();
    StringTokenizer lines;
    // The delimiter default is set before the null checks so it applies to every later line.
    if (lineDelims == null) lineDelims = "\n";
    
    // A null root returns null, since there is no entity to carry an error.
    if( entity == null ) return entity;
    if( begin == null )
    {
      return MapError.paramError( entity, "begin" );
    }
    if( end == null )
    {
      return MapError.paramError( entity, "end" );
    }
    if( nameValSep == null )
    {
      return MapError.paramError( entity, "nameValSep" );
    }

    e = entity;
    // The root stays at the bottom of the stack, so nested entities attach to it when closed.
    st.push( entity );


    while( 1 == 1 )
    {


      try
      {
        s = readStdout();
      }
      catch( IOException ex )
      {
        break;
      }
      if ( s == null )
      {
        break;
      }


      
      // Create a tokenizer for this line
      lines = new StringTokenizer( s, lineDelims );
      // A line can hold several tokens; with ":" as delimiter "BEGIN x:uid 0:END" gives three.
      while (lines.hasMoreTokens()) {
        
        token = lines.nextToken();
        
        if( token.startsWith( begin ) )
        {
          // The entity name is the text after the first space; "BEGIN user" gives "user".
          delim = token.indexOf( " " );
          if( delim > 0 )
          {
            e = new XMLEntity( token.substring( delim + 1 ).trim() );
          }
          else
          {
            e = new XMLEntity( "" );
          }
          // The new entity becomes current and receives later attributes until its end token.
          st.push( e );
        }
        else if( token.startsWith( end ) )
        {
          // An end token with nothing open pops the root; an extra end after that throws
          // EmptyStackException, which is not caught here.
          XMLEntity f = (XMLEntity) st.pop();
          if( !st.empty() )
          {
            // After a pop, attributes go to the parent again.
            e = (XMLEntity) st.peek();
            if( e != null && f != null )
            {
              e.AddEntity( f );
            }
          }
        }
        else
        {
          // The split is at the first separator; "uid 0" with separator " " gives name "uid" and
          // value "0".
          delim = token.indexOf( nameValSep );
          if( e != null && delim > 0 )
          {
            name = token.substring( 0, delim );
            value = token.substring( delim + 1 );
            e.AddAttribute( name.trim(), value.trim() );
          }
        }
      }
    }
    // Returns the entity that is current when output ends, which is the root only if every begin
    // had a matching end.
    return e;
  }
  
  /**
   * The watchdog body: sleeps the timeout and then destroys the process; an interrupt from
   * stopMonitor ends it quietly.
   */
  public void run()
  {
    if ( timeout == 0 ) return;
    
    try
    {
      // timeout is an int in seconds, so the product overflows only for values above about 2.1
      // million.
      Thread.sleep( timeout * 1000 );
      ApiLog.log.println( "Terminating command : " + getCommand() );
      process.destroy();
    }
    catch( InterruptedException e )
    {
    }
  }
  
  private void monitor()
  {
    if ( timeout == 0 ) return;
    
    // Only started when a timeout is set, so stopMonitor sees null otherwise.
    watchdog = new Thread( this, "Process Watchdog" );
    watchdog.start();
  }
  
  
  private void stopMonitor()
  {
    if ( watchdog != null ) watchdog.interrupt();
  }
  
  //******** Methods associated with the execution "tables" ***********
  
  /**
   * Executes a command as described in a resource bundle specified
   * by a tag.
   * @param         tag to describe command
   * @return        The opened process.
   */
  public static UnixProcess execute( String tag )
    throws IOException,
           InterruptedException
  {
    return execute( tag, false );
  }
  public static UnixProcess execute( String tag, boolean isBackgrnd )
    throws IOException,
           InterruptedException
  {
    // An unknown tag gives null here, and nothing below checks for it.
    String commandString = (String) props.handleGetObject( tag );
    String[] argv = StringUtils.tokenize( commandString, "," );
    ApiLog.log.println( "Execute : " + commandString );
    String [] envp = new String[1];
    // LANG=C is requested so command output is not localised.
    envp[ 0 ] = "LANG=" + COMMAND_LANG;
    
    // Commands started from tags never get a timeout.
    return new UnixProcess( argv, envp, 0, isBackgrnd );
  }
  /**
   * Executes a command as described in a resource bundle specified
   * by a tag. The resource in the bundle has a single "{0}" element
   * which must be set to a single value.
   * @param         tag to describe command
   * @param        arg0 value to substitute for "{0}"
   * @return        The opened process, or null if the format is invalid.
   */
  public static UnixProcess execute( String tag, Object arg0 )
    throws IOException,
           InterruptedException
  {
    return execute( tag, arg0, false );
  }
  public static UnixProcess execute( String tag, Object arg0, boolean isBackgrnd )
    throws IOException,
           InterruptedException
  {
    String format = (String) props.handleGetObject( tag );
    Object[] args = new Object[]
    {
      arg0
    };
    String argvString = null;
    try
    {
      // MessageFormat treats a single quote as an escape, so quotes in the format or in
      // substituted values change the result.
      argvString = MessageFormat.format( format, args );
      // Splitting comes after substitution, so a comma inside arg0 creates an extra argument.
      String[] argv = StringUtils.tokenize( argvString, "," );
      ApiLog.log.println( "Execute : " + argvString );
      String [] envp = new String[1];
      envp[ 0 ] = "LANG=" + COMMAND_LANG;
      
      return new UnixProcess( argv, envp, 0, isBackgrnd );
    }
    catch (IllegalArgumentException e)
    {
      // Return null to indicate to the caller that the command
      // could not be built.
      ApiLog.log.println( "Command format '" + format +
			  "' needs more than 1 argument" );
      return null;
    }
  }
  /**
   * Executes a command as described in a resource bundle specified
   * by a tag. The resource in the bundle has two "{0}" and "{1}"
   * elements which must be set to a value.
   * @param         tag to describe command
   * @param        arg0 value to substitute for "{0}"
   * @param        arg1 value to substitute for "{1}"
   * @return        The opened process, or null if the format is invalid.
   */
  public static
  UnixProcess execute( String tag, Object arg0, Object arg1 )
    throws IOException,
           InterruptedException
  {
    return execute( tag, arg0, arg1, false );
  }
  public static
  UnixProcess execute( String tag, Object arg0, Object arg1, boolean isBackgrnd )
    throws IOException,
           InterruptedException
  {
    String format = (String) props.handleGetObject( tag );
    Object[] args = new Object[]
    {
      arg0,
      arg1
    };
    String argvString = null;
    try
    {
      argvString = MessageFormat.format( format, args );
      String[] argv = StringUtils.tokenize( argvString, "," );
      ApiLog.log.println( "Execute : " + argvString );
      String [] envp = new String[1];
      envp[ 0 ] = "LANG=" + COMMAND_LANG;
      return new UnixProcess( argv, envp, 0, isBackgrnd );
    }
    catch (IllegalArgumentException e)
    {
      // Return null to indicate to the caller that the command
      // could not be built.
      ApiLog.log.println( "Command format '" + format +
			  "' needs more than 2 arguments" );
      return null;
    }
  }
  /**
   * Executes a command as described in a resource bundle specified
   * by a tag. The resource in the bundle has "{n}" elements
   * which are set from the given values.
   * @param         tag to describe command
   * @param        objs values to substitute for patterns
   * @return        The opened process.
   */
  public static
  UnixProcess execute( String tag, Object[] objs )
    throws IOException,
    InterruptedException
  {
    return execute( tag, objs, false );
  }
  public static
  UnixProcess execute( String tag, Object[] objs, boolean isBackgrnd )
    throws IOException,
    InterruptedException
  {
    String format = (String) props.handleGetObject( tag );
    // Unlike the fixed-arity forms, an IllegalArgumentException from formatting goes to the
    // caller.
    String argvString = MessageFormat.format( format , objs);
    String[] argv = StringUtils.tokenize( argvString, "," );
    ApiLog.log.println( "Execute : " + argvString );
    String [] envp = new String[1];
    envp[ 0 ] = "LANG=" + COMMAND_LANG;
    return new UnixProcess( argv, envp, 0, isBackgrnd );
  }
  


  /**
   * Executes a command as described command array.
   * @param        command elements of command.
   * @param        environment optional environment entries.
   * @param        seconds timeout, 0 for none.
   * @param        isBackground run without waiting if true.
   * @return        The opened process.
   */
  public static
  UnixProcess execCommand( String[] command, String[] environment,
                           int seconds, boolean isBackground )
    throws IOException,
    InterruptedException
  {
    // The only entry point that allows a timeout or a caller-built argv.
    return new UnixProcess( command, environment, seconds, isBackground );
  }

  //Testing
  public static void main(String[] args) throws Exception {
    String[] env = UnixNative.GetEnvList();
    for (int i=0; i<env.length; i++) {
      System.out.println(env[i]);
    }

    if  ( args.length == 0 ) return; // nothing else to do
    // The command runs with a 2 second timeout.
    UnixProcess uproc = UnixProcess.execCommand( args,
      null,
      2,
      false );
    XMLEntity rval = new XMLEntity( "HoHum" );
    String beginToken = "BEGIN";
    String endToken = "END";
    String lineDelims = null;
    String nameValSep = " ";
    uproc.toXML( rval, beginToken, endToken, lineDelims, nameValSep );
    rval.Print();
    String err = uproc.getErrorString();
    System.out.println( err );
    String[] expandCommand = { "expand", "/etc/hosts" };
    UnixProcess expproc = UnixProcess.execCommand( expandCommand,
      null,
      2,
      false );
    XMLEntity rval2 = new XMLEntity( "FeeFi" );
    beginToken = "BEGIN";
    endToken = "END";
    lineDelims = null;
    nameValSep = " ";
    expproc.toXML( rval2, beginToken, endToken, lineDelims, nameValSep );
    rval2.Print();
    String[] awkCommand =
    {
      "awk", "-F:", "{printf \"BEGIN %s:login %s:passwd %s:uid %s:gid %s:gcos %s:hdir %s:END:\",$1,$1,$2,$3,$4,$5,$6}", "/etc/passwd"
    };
    UnixProcess awkproc = UnixProcess.execCommand( awkCommand,
      null,
      2,
      false );
    XMLEntity rval3 = new XMLEntity( "FoFum" );
    beginToken = "BEGIN";
    endToken = "END";
    lineDelims = ":";
    nameValSep = " ";
    awkproc.toXML( rval3, beginToken, endToken, lineDelims, nameValSep );
    rval3.Print();
    err = awkproc.getErrorString();
    System.out.println( err );
  }


}

/* vi:set ts=8: */
