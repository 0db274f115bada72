package com.valralia.JSInterp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

public class JSDebug {

    RunMapThread DebugThread = null;
    int infunction = 0;
    MapSynch synchrun = null;
    MapSynch synchconsole = null;
    boolean dbgrun = false;
    boolean stepMode = false;
    boolean stepIntoMode = false;
    boolean stepOutMode = false;
    int steplevel = 0;
    String mapname;
    String lastcommand = "";
    private boolean inRunMapMode = false;
    String command = null;
    int size = 0;

    static PrintStream consoleout = System.out;
    static InputStream consolein = System.in;
    static BufferedReader ir = new BufferedReader(new InputStreamReader(consolein)); 
  	
    InputStream is = null;
    BufferedReader br = null; 
    Vector lines = null;
    Hashtable bpt ;
    int crtlinenumber = 0;
    static String run = "run";
    static String ls = "ls";
    static String bp = "b";
    SimpleNode crtbp ;
    
    /**
     * Busy-waits, yielding, until the console thread has flagged that it is blocked in wait.
     */
    void waitforconsole() {
	while(true) {
	    if (synchconsole.done) return;
	    Thread.currentThread().yield();
	} 
    } 
	
    void printstack() {
	crtbp.printstack();
    } 
	
    boolean checkbreakpoint(int line) {
	// Breakpoints are keyed by the line number as a decimal string.
	if (bpt.get(Integer.toString(line)) == null) return false;
	return true;
    } 
	
    /**
     * Called when the map finishes; wakes the console thread blocked in parseCommand or
     * continueDebug.
     */
    public void doneRunning() {
	dbgrun = false;
	crtlinenumber = 0;
	synchronized(synchconsole) {
	    System.out.println("finished running map");
	    synchconsole.notify();
	}
    }
	
    JSDebug (String mapname) throws IOException {
	this.mapname = mapname;
	br = new BufferedReader(new InputStreamReader(JS.open_map_file(this.mapname)));
	lines = new Vector(10);
	String crt = br.readLine();
	while (crt != null) {
	    lines.addElement(crt);
	    crt = br.readLine();
	} /* end while */       	
	synchrun = new MapSynch ();
	synchconsole = new MapSynch ();
	size = lines.size();
	bpt = new Hashtable();
    } 
	
    JSDebug (String mapname, boolean inRunMapMode) throws IOException {
	this(mapname);
	// Shows the first 99 lines, since list stops one line short of start plus count.
	list(1,100);
	this.inRunMapMode = true;
    } 

    /**
     *       This is a *very* primitive method to be used only for debugging purposes.
     *               It handles the following commands:
     *               run          -- run (or restart) the map
     *               break        -- set a breakpoint
     *               clear        -- clear all breakpoints
     *               list
     *               continue     -- continue until you reach a breakpoint
     *               next         -- step to the next statement
     *               step         -- step into next user function
     *               out          -- get out of the user function
     *               printstack   -- print the stack
     *               where        -- print the current position
     *               do           -- run a Jscript command
     *               dpr          -- dump a user-defined structure
     *               ?            -- help
     *               quit         -- quits the debugger
     **/
	
    boolean parseCommand(String command) {
	command = command.trim();
	// An empty command repeats the last command
        if (command.length() == 0) command = lastcommand;
	// Prefix tests below run in order, so a command starting with n, s or l is taken by those
	// branches before any later one.
	lastcommand = command;
                
	// Quit the JSDebugger
	if (command.equals("q") || command.equals("quit")) return false;
	  
	// Steps to the next statement
	else if (command.startsWith("n") || command.startsWith("next")) {
	    stepMode = true;
	    stepOutMode = false;
	    stepIntoMode = false;
	    steplevel = infunction;
	    continueDebug();
	} 
                
	/**
	 * Steps into the next user function even if there is non next statement.  
	 * In the case of C statements that aren't one liners, as in lisp, this is equivalent to
	 * running next until a user function is reached
	 */
	else if (command.startsWith("s") || command.startsWith("step")) {
	    stepIntoMode = true;
	    stepOutMode = false;
	    stepMode = false;
	    continueDebug();
	} 
                
	/**
	 * steps out of the current function, it does not go
	 * into the next user function if it encounters one
	 */
	else if (command.equals("o") || command.equals("out")) {
	    // Refused only while the map is running at the outermost level.
	    if (!dbgrun || infunction != 0) {
		 stepIntoMode = false;
		 stepOutMode = true;
		 stepMode = false;
		 steplevel = infunction;
		 continueDebug(); 
	    } 
	    else consoleout.println("Cannot step out of the main level");
	} 

	/**
	 * "l 10 4" lists 4 lines starting at line 10
	 * "l" lists 5 lines around the current line
	 * "l 10" lists the next 5 lines starting at 10
	 */
	else if (command.startsWith("l") || command.startsWith("ls")) {
	    int firstspace = command.indexOf(" ");
                        
	    // With no current line this becomes list(-2,5), clamped to the first lines.
	    if (firstspace == -1) list(crtlinenumber-2,5);
	    else  {
		command = command.substring(firstspace).trim();
		int secondspace;
		if ((secondspace = command.indexOf(" ")) == -1) try {
		    list(Integer.parseInt(command), 5);
		} catch (Exception e) {
		    consoleout.println("Invalid line number: " + command);
		} 
		else {
		    String count = command.substring(secondspace).trim();
		    String start = command.substring(0, secondspace).trim();
		    try {
			list(Integer.parseInt(start), Integer.parseInt(count));
		    } catch (Exception e) { 
			System.out.println(e);
			consoleout.println("Invalid parameter(s): " + start + " "
					   + count);
		    } 
		} /* end else */
	    } /* end else */
	} 
                
	// Print help
	else if (command.startsWith("?") || command.startsWith("h") ||
		 command.startsWith("help")) {  
	    consoleout.println("Help for JSDebugger.............");
	    consoleout.println("There ain't no help.. you're screwed hehe :) ");
	} 
                
	// Add a breakpoint at the given line number
	else if (command.startsWith("b") || command.startsWith("break")) {
	    int firstspace = command.indexOf(" ");
                        
	    if (firstspace != -1)  try {
		command = command.substring(firstspace).trim();
		breakat(Integer.parseInt(command));
	    } catch (Exception e) { 
		consoleout.println("Invalid line number: " + command);
	    } 
	    else consoleout.println("breakpoint: please specify a line number");
	} 
                
	// Print the stack
	else if (command.startsWith("pst") || command.startsWith("printstack")) {
	    if (dbgrun) printstack();
	    else consoleout.println("Map is not running");
	} 
                
	// Clear all the breakpoints
	else if (command.equals("cl") || command.startsWith("clear")) {
	    bpt = new Hashtable();
	} 
                
	// Print current position
	else if (command.equals("w") || command.equals("where")) {
	    if (dbgrun) crtbp.printwhere();
	    else consoleout.println("Map is not Running");
	} 
                
	// Continues. Stops at the next breakpoint
	else if (command.equals("c") || command.startsWith("cont") || 
		 command.startsWith("continue")) {
	    stepMode = false;
	    stepIntoMode = false;
	    stepOutMode = false;
	    continueDebug();
	} 
                
	// Runs a Jscript statement
	else if (command.startsWith("do")) {
	    String newcommand = null;
	    try {
	 	newcommand = command.substring(2).trim(); 
		InputStream is_command;

		// still inputing multiple lines
		if (newcommand.endsWith("\\")) {
		    is_command =  getRMC(newcommand);
		} else {
		    is_command = new ByteArrayInputStream(newcommand.getBytes());
		} 
			
		// runs the statement without debug mode; parseStream pops the map call stack
		JS.debug_mode = false;
		JS.recordMapStart(mapname);
		JS.parseStream(is_command);
			
	    }catch (Exception e) {
		 System.out.println(e);
		 e.printStackTrace();
		 consoleout.println("MapCommand invalid: " + newcommand);
	     }
	    JS.debug_mode = true;
                
		// Dumps a userDefined strucure
	} else if (command.startsWith("dpr")) {
	    crtbp.dump("dpr");
	}
                
	else if (command.startsWith("r") || command.startsWith("run")) {
	   
	// Runs JS (or Restart running)
	 
	    if (!dbgrun) dbgrun = true;
	    else {
		// this means DEBUG STATE = true, so MAP IS RUNNING RIGHT NOW
		// so stop it first
		consoleout.println("Map is already running. Restart? (y/n)");
			
		try {
		    String line = ir.readLine().trim();
		    if (line.equals("y")) {
			stepIntoMode= false;
			stepOutMode= false;
			stepMode = false;
			// Should kill the old thread first
			DebugThread.die();
			// Wakes the old thread parked in bpstop so it sees harikari and stops; waits for that,
			// since on waking it clears synchrun.done, which the new thread's hand-over reads.
			synchronized(synchrun) { synchrun.notify();}
			DebugThread.join();
			// The old run's function level and variable frames go with it.
			infunction = 0;
			SimpleNode.vf_top = SimpleNode.vf_global;
		    } 
		    else return true;
		}  catch (Exception e){ return true;} 
	    } /* end else */

	    // Creates a new Thread and detach it
							   
	    if (!inRunMapMode) {
		DebugThread = new RunMapThread ("MapDebuggerThread", mapname, this, false);
	    }
	    else  {  
		DebugThread = new RunMapThread ("MapRunMapDebugger", mapname, this, true);
	    }			    
	    DebugThread.start();

	    // Tries to wait until the thread name is finished running
	    // or until it reaches a breakpoint. In both case the main thread will be stopped
	    try { 
		synchronized(synchconsole) {
		    // done tells the map thread the console is now waiting, so its notify will not be
		    // lost.
		    synchconsole.done = true;
		    synchconsole.wait();
		    synchconsole.done = false;
		} 
		// As in continueDebug, the next command may notify synchrun only once the map thread
		// waits on it (or the map has finished).
		while (!synchrun.done && dbgrun) Thread.currentThread().yield();
	    } catch(Exception e) {
		System.out.println(e);
		e.printStackTrace();
	    } 
	} 

	// Last command received is a typo
	else consoleout.println("Command not understood. Please use 'help' for the command set");
	return true;
    } 
     

    // Handles the console. Gets the command and acts accordingly
    void console() {
	boolean running = true;
	try {
	    consoleout.println("JSDebugger started");
	    consoleout.println("Motive Communications");
	    consoleout.println("--------------------------------------------");
	    while(running) {
		if (inRunMapMode) consoleout.print("jsdebug [" + mapname + "]>");
		else consoleout.print("jsdebug> ");
                
		consoleout.flush();
		command = ir.readLine();
		running = parseCommand(command);
	    }
	} catch (Exception e) { 
	    System.out.println(e); 
	    if (JS.is_debug) e.printStackTrace();
	} 
    } 

    // Lists lines with their line numbers, marking breakpoints and the current line.
    void list(int start, int count) {
	int finish;

	// Converts the 1-based line to a 0-based index.
	start = start -1;// user is 1-based start can't be

	if (start < 0) start = 0;
                
	// finish is capped at size-1, so the last line of the file is never listed; for example
	// list(1,100) on a 10-line file shows lines 1 to 9.
	if ( start + count > size-1 ) finish= size-1;

	else finish= start+count;
                
	for (int i =start; i<finish; i++)   {
	    Object s = bpt.get(Integer.toString(i+1));                      
	    if (s == null) consoleout.print(i+1 +":\t  "+lines.elementAt(i));
	    else consoleout.print(i+1 +": Break :"+lines.elementAt(i));
                        
	    if (i+1 == crtlinenumber) consoleout.println("  <==currentline"); 
	    else consoleout.println("");
	} 
	
    } 

    // Interface. Returns the current level
    public int currentLevel() { 
	return infunction; 
    } 

    // Stop the debugger. Called when there is a breakpoint
    void bpstop (int line, SimpleNode refsnodeforbp) {
	if (JS.is_debug) consoleout.println("Reached Breakpoint at line: " + line);
	list(line,1);
	crtlinenumber = line;
	crtbp = refsnodeforbp;

	// Take the sync
	try {
	     // Give the sync back to the system to run the waiting thread
	    synchronized(synchconsole) { synchconsole.notify(); }
	    // done is set before waiting so the console's continueDebug knows this thread has stopped
	    // again.
	    synchronized(synchrun) { synchrun.done = true;synchrun.wait();synchrun.done=false; }
	    if (((RunMapThread) (Thread.currentThread())).harikari == true) {
		(Thread.currentThread()).stop();
		System.err.println("FATAL ERROR: DEBUGGER FAILED:");
		System.exit(-1);
	    }

	     /* Has to make sure console was done running before continuing. Else if a user types a command
	     * it'll immediately activate the thread again. (Both parseCommand() and bpstop() would be running
	     * at the same time.)
	     */
	    while(true) {
		if (synchconsole.done) break;
		Thread.currentThread().yield();
	    }
	} catch (Exception e) { 
	    System.out.println(e);
	    e.printStackTrace(); 
	} 
    } 

    public void exitFunction() { 
  	infunction--;
    }
	
    public boolean checkInFunction() { 
	if (infunction <= 0) return false;
	return true;
    }
	
    // Adds a breakpoint at the specified line.
    void breakat(int breakline) throws Exception {
	if (JS.is_debug) System.out.println("Breaking at " + breakline);
	// Line 0 passes this check but indexes element -1 below; the last line of the file is
	// rejected.
	if (breakline >= 0 && breakline <= size-1) {
	    String line = ((String) lines.elementAt(breakline-1)).trim();
	    if (line.length() == 0 || line.startsWith("//")) {
		consoleout.println("The line specified has no statement. " +
				   "Please choose another line number");
		return;
	    } 
	    // Only the key matters; the value stored is just this debugger.
	    bpt.put(Integer.toString(breakline),this);
        } 
	else throw new Exception();
    } 
  
    /**
     * Tries to get a complete statement out of multiple input lines if the
     *  statement is on multiple lines. A line ending with \ continues the statement.
     *  @param firstpart is the first part of the statement
     *      @return returns an inputstream that contains the full statement
     */
    public static InputStream getRMC(String firstpart) {
	byte[] b=  new byte[1024];
	boolean morelines = true;
	ByteArrayOutputStream os = new ByteArrayOutputStream();
	int len = 0;
	// Drops the trailing backslash of the first part.
	os.write(firstpart.getBytes(),0, firstpart.getBytes().length-1);
	while (morelines) {
	    consoleout.print("> ");
	    consoleout.flush();
	    String line;
	    try {
		// Reads through the console's reader, which may already hold the next lines.
		line = ir.readLine();
	    } catch (Exception e){
		System.err.println(e);
		break;
	    } 
	    // End of input gives null, which parseStream then receives.
	    if (line == null) return null;
	    b = (line + "\n").getBytes();
	    len = b.length;
	    String s = new String(b,0,len).trim();
	    // drop the trailing \ (and the line end after it) if the user wants more lines
	    if (len > 2 && s.endsWith("\\")) {
		while (b[--len] != '\\');
		morelines = true;
	    } 
	    else morelines = false;
	    os.write(b,0,len);
	} 
	byte[] bret = os.toByteArray();
	ByteArrayInputStream is = new ByteArrayInputStream(bret);
	try{  os.close();} catch(Exception e1){}
	return is;
    } 

    /** 
     * this does the actual continue debug step (either continue, step into, step out..)
     */
    void continueDebug() {
	if (!dbgrun) {
	    consoleout.println("Map is currently not being debugged. Use run to start Debugging");          
	    return;
	} 
	try {
	    // run next code
	    synchronized(synchrun) {synchrun.notify();}
	    synchronized(synchconsole) { synchconsole.done = true;
	    synchconsole.wait();
	    synchconsole.done = false;
	    }// yield to the running thread

	    // wait until the running thread stops again or the map finishes
	    while(true) {
		if (synchrun.done || !dbgrun) break;
		Thread.currentThread().yield();
	    }
	} catch (Exception e) { 
	    System.out.println(e);
	    e.printStackTrace();
	} 
	return;
    } 

    public void inFunction() {
	infunction++;
    }

}
