package com.valralia.api.unix;

import com.valralia.api.ApiContext;
import com.valralia.api.AuditLog;
import com.valralia.api.MapError;
import com.valralia.api.XMLEntity;

import java.util.StringTokenizer;

//****************************************************************
// Class UnixNetworkApi
//
//**Description: **
//    This class contains the API methods related to network interface
//    fields and NIS information.
//
//****************************************************************

public class UnixNetworkApi extends UnixApi
{

  /**
   * Field numbers passed to UnixNative.ReadNetworkInterfaceInfo; they must match the values the
   * native library expects.
   */
  public static final int F_ADDR   = 1; // IP address for this interface
  public static final int F_MASK   = 2; // Subnet mask
  public static final int F_MTU    = 3; // Maximum Trasmission Unit
  public static final int F_BCADDR = 4; // Broadcast address
  public static final int F_FLAGS  = 5; // interface flags


  
  /**
   * A null context is accepted here by main, so the constructor itself must not need one.
   */
  public UnixNetworkApi(ApiContext aContext)
  {
    super(aContext);
  }





  //****************************************************************
  // Method:      GetNetworkInterfaceList 
  // Class:       UnixNetworkApi
  //
  //      Description :
  //          Get an array containing the list of all of the 
  //          network interfaces defined on this host.
  //
  //      Parameters :
  //          None.
  //      Return :
  //          String[] list of network
  //          interface names. If JNI access is not permitted then
  //          the array will have zero entries.
  //****************************************************************

  public String[] GetNetworkInterfaceList()
  {
    // When JNI use is refused the caller gets an empty array, never null.
    if ( !Security.checkJNI() )
    {
      return new String[0];
    }
    String list = UnixNative.GetNetworkInterfaceList();
    // A list such as "lo;eth0" yields two names; empty tokens between adjacent semicolons are
    // dropped.
    StringTokenizer toke = new StringTokenizer( list, ";" );
    // The array is sized from countTokens so the loop reads exactly that many tokens.
    String[] interfaces = new String[ toke.countTokens() ];
    for( int i=0; i<interfaces.length; i++ )
    {
      interfaces[i] = toke.nextToken();
    }
    return interfaces;
  }


  //****************************************************************
  // Method:      GetNetworkInterfaceField
  // Class:       UnixNetworkApi
  //
  //      Description :
  //          Return the requested field for the specified
  //          network interface
  //
  //      Parameters :
  //          name          : name of the network interface (ie. "eri0")
  //                          null or empty returns null
  //          fieldNumber   : desired field
  //
  //      Return :
  //          The field, or null if the fieldNumber was invalid
  //          or was not applicable to this interface.
  //****************************************************************
  
  public String GetNetworkInterfaceField( String name, int fieldNumber )
  {
    // Null or empty names are rejected before the security check and before any native call.
    if ( name == null || name.length() == 0 )
    {
      return null;
    }
    if ( !Security.checkJNI() )
    {
      return null;
    }

    // May return null for an unknown field or a field that does not apply to this interface.
    return UnixNative.ReadNetworkInterfaceInfo( name, fieldNumber );
  }



  //****************************************************************
  // Method:      GetNetworkInterfaceInfo 
  // Class:       UnixNetworkApi
  //
  //**Description :**
  //    Get a list of the Network Interfaces from the host.
  //
  //**Parameters :**
  //    No Parameters
  //
  //**Return :**
  //    XMLEntity pointer with the children
  //    pointer to every one of the network interfaces configurations
  //****************************************************************

  public XMLEntity GetNetworkInterfaceInfo()
  {
    XMLEntity interfaceList = new XMLEntity("Network Interfaces");

    // Checked up front so a refused call gives a security error entity instead of an empty list.
    if ( !Security.checkJNI() )
    {
      return MapError.securityError( interfaceList);
    }

    try
    {
      // This repeats the JNI check, and yields an empty list when it fails.
      String[] interfaces = GetNetworkInterfaceList();
      for( int i=0; i<interfaces.length; i++ )
      {
        XMLEntity nInterface = new XMLEntity("network interface");
        // add info to the "nic" object
        nInterface.AddAttribute("Name", interfaces[i] );
        nInterface.AddAttribute("Flags", GetNetworkInterfaceField( interfaces[i],F_FLAGS));
        nInterface.AddAttribute("Mtu", GetNetworkInterfaceField( interfaces[i],F_MTU));
        nInterface.AddAttribute("IPAddress", GetNetworkInterfaceField( interfaces[i], F_ADDR) );
        nInterface.AddAttribute("Subnet_Mask", GetNetworkInterfaceField( interfaces[i], F_MASK) );
        // The broadcast address is added only when non-empty, because some interfaces have none.
        String bcast = GetNetworkInterfaceField( interfaces[i], F_BCADDR);
        // A null result (no broadcast address) is skipped as an empty one is.
        if ( bcast != null && bcast.length() > 0 )
        {
          nInterface.AddAttribute("Broadcast_Address",bcast);
        }
        interfaceList.AddEntity( nInterface );
      }
    }
    catch (Exception e)
    {
      // Any exception discards the partly built interfaces and returns the error entity.
      return addError( interfaceList, e );
    }
    return interfaceList;
  }






  //****************************************************************
  // Method:    GetNISDomain
  // Class:       UnixNetworkApi
  //
  //**Description :**
  //    Get the name of the NIS domain.
  //
  //**Parameters :**
  //    No parameters
  //
  //**Returns:**
  //    String containing the NIS domain name.  If the command
  //    fails, then an empty string is returned.

  public String GetNISDomain()
  {
    try
    {
      // The audit record is written before the command runs, so it is logged even when the lookup
      // fails.
      AuditLog.write( mc.bind( "getNisDomain",
                               "Retrieved NIS domain name") );
      // The command line comes from the OS resource bundle under the tag "domainname", not
      // directly from this string.
      UnixProcess eProcess = UnixProcess.execute("domainname");
      // A non-zero exit gives an empty string instead of possibly partial output.
      if ( eProcess.getExitCode() != 0 )
      {
        return "";
      }
      // Output is read after exit, since execute waits for non-background commands.
      return eProcess.getOutputString();
    }
    catch (Exception e)
    {
      return "";
    }
  }




  //****************************************************************
  // Method:    GetNISDomainServer
  // Class:       UnixNetworkApi
  //
  //**Description :**
  //    Get the name of the Server providing NIS services.
  //
  //**Parameters :**
  //    No parameters
  //
  //**Returns:**
  //    String containing the NIS server name.  If the command
  //    fails, then an empty string is returned.

  public String GetNISDomainServer()
  {
    try
    {
      // Logged before running, as in GetNISDomain.
      AuditLog.write( mc.bind( "getNisServer",
                               "Retrieved NIS server") );
      // "ypwhich" is a resource bundle tag resolved by UnixProcess.execute.
      UnixProcess eProcess = UnixProcess.execute("ypwhich");
      if ( eProcess.getExitCode() != 0 )
      {
        return "";
      }
      return eProcess.getOutputString();
    }
    catch (Exception e)
    {
      return "";
    }
  }





  /**
   * Repeats the calls 1000 times and prints only the last result.
   */
  public static void main( String[] args )
  {
    UnixNetworkApi eApi = new UnixNetworkApi(null);
    XMLEntity t = null;
    for( int i=0; i<1000; i++ )
    {
      eApi.GetNetworkInterfaceList();
      t = eApi.GetNetworkInterfaceInfo();
    }
    // Reached only after the loop has assigned t, so it is never null here.
    t.Print();
  }


}


/* vi:set ts=2: */
