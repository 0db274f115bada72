package com.valralia.api.unix;

import com.valralia.api.ApiContext;
import com.valralia.api.StatusThread;

//******************************************************************
// description:
//              This Class encompases the API subtype for System Calls.
//
//****************************************************************

public
abstract class UnixSystemApi extends UnixApi
{

  // Labels for commonly needed system information

  public static final int F_SYSNAME   = 1;
  public static final int F_HOSTNAME  = 2;
  public static final int F_RELEASE   = 3;
  public static final int F_VERSION   = 4;
  public static final int F_MACHINE   = 5;
  public static final int F_ARCHITECTURE   = 6;
  public static final int F_ISALIST   = 7;
  public static final int F_PLATFORM   = 8;
  public static final int F_HW_PROVIDER   = 9;
  public static final int F_HW_SERIAL   = 10;
  public static final int F_TOTAL_MEM = 11;
  public static final int F_CPU_SPEED = 12;
  public static final int F_CPU_COUNT = 13;
  public static final int F_TOTAL_VMEM = 14;
  public static final int F_OS_MAJOR = 15;
  public static final int F_OS_MINOR = 16;
  public static final int F_FREE_MEM = 17;
  public static final int F_FREE_VMEM = 18;
  public static final int F_KERNEL_SIZE = 19;
  /**
   * Property numbers passed to UnixNative.GetSystemInfo; they must match the native side.
   */
  public static final int F_CPU_SIZE = 20;

  //****************************************************************
  // Method:	UnixSystemApi 
  // Class:	UnixSystemApi
  //
  //**Description :**
  //    Creating an instance of the API system object.
  //    
  //**Parameters :**
  //    ApiContext: context object to use for this API
  //****************************************************************
  
  public UnixSystemApi(ApiContext aContext)
  {
    super(aContext);
  }

  
  
  
  //****************************************************************
  // Method:	GetSystemInfo 
  // Class:	UnixSystemApi
  //
  //**Description :**
  //    Gets specified system information.
  //    
  //**Parameters :**
  //    property : one of the F_ constants
  //**Returns:**
  //    returns a string containing specified info.
  //
  //****************************************************************
  
  protected String GetSystemInfo( int property )
  {
    // No JNI security check is done here, unlike GetEnvironmentVariable.
    return UnixNative.GetSystemInfo(property);
  }


  



  //****************************************************************
  // Method:	GetEnvironmentVariable 
  // Class:	UnixSystemApi
  //
  //**Description :**
  //    Gets specified environment variable.
  //    
  //**Parameters :**
  //    envName : name of environment variable
  //**Returns:**
  //    returns a string containing the value of the environment
  //    variable; an empty string if the name is empty or JNI access
  //    is not permitted.
  //****************************************************************
  public static String GetEnvironmentVariable( String envName )
  {
    if ( envName == null || envName.length() == 0 )
    {
      return "";
    }
    if ( !Security.checkJNI() )
    {
      return "";
    }
    // The native call may return "*" for a missing variable instead of an empty string.
    return UnixNative.GetEnv( envName );
  }






  //****************************************************************
  // Method:	Sleep 
  // Class:	UnixSystemApi
  //
  //**Description :**
  //    Put a thread to sleep for a given number of seconds
  //
  //**Parameters :**
  //    seconds : number of seconds to sleep for (1 to 1200)
  //**Returns:**
  //    void
  //
  //****************************************************************
  public void Sleep(int seconds)
  {
    // The range is 1 to 1200 seconds; anything outside returns at once without sleeping.
    if ( seconds <= 0 || seconds >20*60 )
    {
      return;
    }
    // The status thread reports progress for the whole sleep.
    StatusThread sThread = new StatusThread();
    sThread.Begin( "Sleeping" );
    try
    {
      Thread.sleep(1000 * seconds);
    }
    catch (InterruptedException e)
    {
      System.out.println(
                          "SystemApi.Sleep failed with exception: " + e );
    }
    // End runs even after an interrupt, because the exception is caught above.
    sThread.End();
    return;
  }














  //****************************************************************
  // Method:	isComputerOnline 
  // Class:	UnixSystemApi
  //
  //**Description :**
  //    Return the online/offline status of the computer
  //    
  //**Parameters :**
  //    None
  //**Returns:**
  //    always true
  //
  //****************************************************************
  public
  boolean isComputerOnline()
  {
    return true;
  }  
}
/* vi:set ts=2: */
