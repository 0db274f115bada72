package com.valralia.api.unix;

import com.valralia.api.ApiContext;
import com.valralia.api.ApiLog;
import com.valralia.api.AuditLog;
import com.valralia.api.MapApi;
import com.valralia.api.MapError;
import com.valralia.api.XMLEntity;

//****************************************************************
// description:
// This Class encompases the API methods related collecting
// information about system processes.
//
//****************************************************************

public class UnixRuntimeApi extends UnixApi
{
  
  /**
   * Upper bound accepted by signalProcess; larger pids are rejected before any native call.
   */
  private static final int MAXPID = 65535;	// max pid accepted
  
  // Signal numbers per OS, columns: HPUX, Solaris, AIX, Linux
  static int[][] sigNums =
    {
    {
      0,
      0,
      0,
      0
    }, //signull
    {
      1,
      1,
      1,
      1
    }, //sighup
    {
      2,
      2,
      2,
      2
    }, //sigint
    {
      3,
      3,
      3,
      3
    }, //sigquit
    {
      9,
      9,
      9,
      9
    }, //sigkill
    
    // SIGUSR1
    {
      16,
      16,
      30,
      10
    },
    
    // SIGUSR2
    {
      17,
      17,
      31,
      12
    },
    
    // SIGSTOP
    {
      24,
      23,
      17,
      19
    },
    
    // SIGCONT
    {
      26,
      25,
      19,
      18
    },
  };
  
  //****************************************************************
  // Method:	UnixRuntimeApi 
  // Class:	UnixRuntimeApi
  //
  //**Description :**
  //    Creating an instance of the API Runtime object.
  //    
  //**Parameters :**
  //    ApiContext: context object to use for this API
  //****************************************************************
  public UnixRuntimeApi(ApiContext aContext)
  {
    super(aContext);
  }




  
  //****************************************************************
  // Method:	GetProcessList 
  // Class:	UnixRuntimeApi
  //
  //**Description :**
  //    Get a list of all of the currently active processes.
  //    
  //**Parameters :**
  //    None.
  //**Returns:**
  //    XMLEntity pointer to the list of the active processess
  //    
  //
  //****************************************************************

  public XMLEntity GetProcessList()
  {
    // A refused JNI call returns an error entity and writes no audit record.
    if ( !Security.checkJNI() )
    {
      return MapError.securityError( new XMLEntity("GetProcessList") );
    }
    AuditLog.write( mc.bind( "getProcessList",
			     "Retrieved list of all active processess") );
    return UnixNative.GetProcessList();
  }




  //****************************************************************
  // Method:	signalProcess 
  // Class:	UnixRuntimeApi
  //
  //**Description :** 
  //    Send the specified signal to the process with 
  //    the specified process identifier.
  //
  //**Parameters :**
  //    int pid: positive integer (1-65535) specifying process ID. 
  //    String signalName: string specifying signal name. 
  //**Returns:**
  //    true if signal was sent successfully otherwise false.
  //
  //****************************************************************
  
  public boolean signalProcess( int pid, String signalName )
  {
    // Out of range pids fail before the security check and before auditing.
    if ( pid <= 0 || pid > MAXPID )
    {
      return false;
    }
    
    if ( !Security.checkJNI() )
    {
      return false;
    }
    
    int mappedSignalName = mapSignalName( signalName );
    // An unknown name fails before auditing, so only sends that are attempted are recorded.
    if ( mappedSignalName < 0 )
    {
      ApiLog.log.println("Signame not mapped : "+signalName );
      return false;
    }
    
    // The original name is recorded, not the mapped number.
    AuditLog.write( mc.bind( "signaledProcess",
			     "Sent signal {0} to process {1}", 
			     signalName,
			     new Integer( pid ) ) );
    return UnixNative.SignalProcess( pid, mappedSignalName );
  }





  
  //****************************************************************
  // Method:	mapSignalName 
  // Class:	UnixRuntimeApi
  //
  //**Description :**
  //    Maps the user friendly signal name into the OS specific signal number
  //
  //**Parameters :**
  //    signalName: user passed in signal name
  //**Returns:
  // Returns signal number as an integer.
  // returns -1 on fail
  //    
  //
  //****************************************************************

  private int mapSignalName( String signalName )
  {
    // Names shorter than three characters are rejected, so "hup" is accepted but "hu" is not.
    if ( signalName == null || signalName.length() < 3 )
    {
      return -1;
    }
    
    // Any OS name not listed below keeps column 0, the HPUX values.
    int osNum = 0;
    
    if ( MapApi.osName.equals("Solaris") )
    {
      osNum = 1;
    }
    else if ( MapApi.osName.equals("HPUX") )
    {
      osNum = 0;
    }
    else if ( MapApi.osName.equals("AIX") )
    {
      osNum = 2;
    }
    else if ( MapApi.osName.equals("Linux") )
    {
      osNum = 3;
    }
    
    // Lowercasing first makes "SIGHUP", "Hup" and "hup" all match "sighup".
    signalName = signalName.toLowerCase();
    
    // For convience users can optionally start the signalName string 
    // with "SIG".
    if ( !signalName.startsWith("sig") )
    {
      signalName = "sig" + signalName;
    }
    
    if ( signalName.equals("signull") )
      return sigNums[0][osNum];
    if ( signalName.equals("sighup") )
      return sigNums[1][osNum];
    if ( signalName.equals("sigint") )
      return sigNums[2][osNum];
    if ( signalName.equals("sigquit") )
      return sigNums[3][osNum];
    if ( signalName.equals("sigkill") )
      return sigNums[4][osNum];
    if ( signalName.equals("sigusr1") )
      return sigNums[5][osNum];
    if ( signalName.equals("sigusr2") )
      return sigNums[6][osNum];
    if ( signalName.equals("sigstop") )
      return sigNums[7][osNum];
    if ( signalName.equals("sigcont") )
      return sigNums[8][osNum];
    
    return -1;
  }
  
  
  
  
  
  
  //**************************************************************************
  // Method:	GetProcessEnvironment 
  // Class:	UnixRuntimeApi
  //
  //**Description :**
  //    Get the environment variable of a particular process.
  //    Not supported here.
  //
  //**Parameters :**
  //    int pid: process id
  //    String varName: name of variable to return
  //**Returns:**
  //    always null
  //
  //**************************************************************************
  public String GetProcessEnvironment( int pid, String varName )
  {
    return null;
  }



}

/* vi:set ts=2: */
