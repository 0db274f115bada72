package com.valralia.api.unix;

import com.valralia.api.XMLEntity;

// Native methods that can be used across many OS's
public class UnixNative
{
  /**
   * The library is loaded once when the class is first touched, so every native method below
   * depends on this block succeeding.
   */
  static
  {
    try
    {
      // The name is mapped to a platform file name by the JVM, for example libmapapi.so on Linux.
      System.loadLibrary("mapapi");
      // Native setup runs only after the library is loaded, since init is itself one of its
      // methods.
      init();
    }
    catch (UnsatisfiedLinkError e)
    {
      // The message goes to both streams so it is seen whichever one the host process captures.
      System.err.println("Error loading mapapi : "+e);
      System.out.println("Error loading mapapi : "+e);
      // Rethrowing leaves the class unusable; later uses of UnixNative then fail with
      // NoClassDefFoundError instead of a link error.
      throw e;
    }
  }

  /**
   * Called once from the static block before any other native method can be reached.
   */
  private static native void init();


  // System File commands - used on the following platforms:
  // Linux, AIX, HPUX, Solaris
 
  //****************************************************************
  // ReadFileSystemProperty
  //
  //      Description :
  //          Return specified file system property.
  //
  //      Parameters :
  //         mtab      : Mount table entry to look up
  //         property  : property to retrieve.
  //
  //      Return :
  //         String: "filesystem,blocksize,totalblocks,freeblocks".
  //****************************************************************
  
  public static native String ReadFileSystemProperty( String mtab, int property );



  //****************************************************************
  // ReadFileProperty
  //
  //      Description :
  //          Return specified property about the supplied file.
  //
  //      Parameters :
  //         specifiedFile  : Name of the file to read the property of.
  //         property       : See UnixFileApi.java for list of options
  //         followSymLnk   : Follow the reference to the original
  //                          file if it is a symbolic link
  //
  //      Return :
  //         long, you must typecast to an "int" if you want the return
  //         value to be signed
  //****************************************************************
  
  public static native long ReadFileProperty( String specifiedFile,int property, boolean followSymLnk );





  //****************************************************************
  // SetFileMode
  //
  //      Description :
  //          Alter the access permissions for the supplied file
  //
  //      Parameters :
  //         specifiedFile  : Name of the file to set the mode on.
  //         mode           : The mode to set.
  //
  //      Return :
  //         void
  //****************************************************************
  
  public static native void SetFileMode( String specifiedFile,int mode );



  //****************************************************************
  // GetSystemInfo
  //
  //      Description :
  //          Return specified system information.
  //
  //      Parameters :
  //         property : See UnixSystemApi.java for a list of available properties.
  //
  //      Return :
  //         String: requested information, or empty string if unsuccessful.
  //****************************************************************
  
  public static native String GetSystemInfo( int property );


  //****************************************************************
  // Method:      GetNetworkInterfaceList 
  //
  //      Description :
  //          Get the list of all of the network interfaces defined on 
  //          this host.
  //
  //      Parameters :
  //          NONE
  //      Return :
  //          String containing semicolon delimited list of network
  //          interface names.
  //****************************************************************
  
  public static native String GetNetworkInterfaceList();


  //**************************************************************************
  // JNI Method:   ReadNetworkInterfaceInfo 
  //
  //      Description :
  //          Return specified information about one network interface.
  //
  //      Parameters :
  //          String: interface name (pass null if you want info about the
  //                  first interface)
  //          See UnixNetworkApi.java for a list of available fields to get 
  //              from the interface.
  //**************************************************************************
  
  public static native String ReadNetworkInterfaceInfo( String name, int fieldNum);


  //****************************************************************
  // TempName
  //
  //      Description :
  //          Create a name for a temporary file.
  //
  //      Parameters :
  //         dir : Directory for template name ("." if null).
  //         pre : Prefix for template name ("tmp" if null).
  //
  //      Return :
  //         String: Name of temp file, or null if
  //                 any of the parameters are invalid.
  //****************************************************************
  
  public static native String TempName( String dir, String pre );


  //****************************************************************
  // GetMaxPathLen
  //
  //      Description :
  //          Get the maximum length of absolute name of any file
  //          currently on disk.
  //
  //      Parameters :
  //         None.
  //
  //      Return :
  //         int: the length.
  //****************************************************************
  
  public static native int GetMaxPathLen();


  //****************************************************************
  // GetEnv
  //
  //      Description :
  //          Get the value of an enviroment variable.
  //
  //      Parameters :
  //         String: Variable name
  //
  //      Return :
  //       java.lang.String: Variable value,
  //           * if enviroment variable was not found.
  //****************************************************************
  
  public static native String GetEnv( String envVarName );

  //****************************************************************
  // GetEnvList
  //
  //      Description :
  //          Gets the list of enviroment variables.
  //
  //      Parameters :
  //         No parameters.
  //
  //      Return :
  //       String array of environment variables and their values. For
  // each index the format is the environment vairable plus a '=' sign
  // plus the value of the environment vaiable. If no environment
  // vaiables exist then a zero-length string array is returned.
  //****************************************************************
  
  public static native String[] GetEnvList();




  //****************************************************************
  // StartEngine
  //
  //      Description :
  //          Create the data server engine to write in
  //
  //      Parameters :
  //          engDir   : The name of the engine directory
  //          userName : The name of the user the engine will run as
  //          userPass : The password of the user the engine will
  //  run as.
  //
  //      Return :
  //          0 if successful
  //     -1 if directory already exists
  //     -2 if could not fork process
  //     -3 if child process failed
  //****************************************************************
  
  public static native int StartEngine(String engDir, String userName, String userPass);



  //****************************************************************
  // StopEngine
  //
  //      Description :
  //          Stop the passed in engine
  //
  //      Parameters :
  //          engDir   : The name of the engine directory
  //     Return :
  //      Void
  //****************************************************************
  
  public static native void StopEngine(String engDir);




  //****************************************************************
  // SetCurrentDirectory
  //
  //      Description :
  //          Set Current Directory for running process.
  //
  //      Parameters :
  //          dirPath    : Directory to chdir to., required
  //
  //      Return :
  //          void
  //****************************************************************
  
  public static native void SetCurrentDirectory(String dirPath);




  //****************************************************************
  // GetCurrentDirectory
  //
  //      Description :
  //          Get Current Directory for running process.
  //
  //      Parameters :
  //        No parameters
  //
  //      Return :
  //          String containing current working directory for process
  //****************************************************************
  
  public static native String GetCurrentDirectory();




  //****************************************************************
  // GetProcessList
  //
  //      Description :
  //          Get a list of the current processes running
  //
  //      Parameters :
  //          None
  // Return :
  //
  //      The xml Entity pointer to a list of the processes
  //****************************************************************
  
  public static native XMLEntity GetProcessList();





  //**************************************************************************
  // JNI Method:   GetKernelParam
  //
  //      Description :
  //          Return specified information about kernel.
  //
  //      Parameters :
  //          String: Name of the Kernel Properity.
  //**************************************************************************
  
  public static native String GetKernelParam( String kernParam );




  //**************************************************************************
  // JNI Method:   GetUserName
  //
  //      Description :
  //          Return name of user specified by the UID
  //
  //      Parameters :
  //          long: UID 
  //**************************************************************************
  
  public static native String GetUserName( long uid );





  //**************************************************************************
  // JNI Method:   GetUserId
  //
  //      Description :
  //          Return UID of the specified user.
  //
  //      Parameters :
  //          String: name of a user 
  //**************************************************************************
  
  public static native long GetUserId( String userName );






  //**************************************************************************
  // JNI Method:   GetGroupName
  //
  //      Description :
  //          Return name of group specified by the GID
  //
  //      Parameters :
  //          long: GID 
  //**************************************************************************
  
  public static native String GetGroupName( long gid );





  //**************************************************************************
  // JNI Method:   GetGroupId
  //
  //      Description :
  //          Return GID of the specified group.
  //
  //      Parameters :
  //          String: name of a group
  //**************************************************************************
  
  public static native long GetGroupId( String groupName );
  
  
  
  
  
  
  //**************************************************************************
  // JNI Method:   SignalProcess
  //
  //      Description :
  //          Signal a process.
  //
  //      Parameters :
  //          int: the process id to signal
  //          int: the signal to send.
  //      Return :
  //          true if successful, false otherwise.
  //**************************************************************************

  public static native boolean SignalProcess( int pid, int sig );
}

/* vi:set ts=2: */
