/*
 * Checked exception for SNMP failures. Only the (type, code) constructor attaches an SnmpErrors,
 * so getError returns null after the other two constructors.
 */
package com.valralia.api.snmp;

public class SnmpException extends Exception
{
   private SnmpErrors error;


   public SnmpException()
   {
     super();
   }

   public SnmpException(String s)
   {
     super(s);
   }

   /**
    * ASNTypes uses this constructor when decoding fails; the exception message stays null here.
    */
   public SnmpException( int aType, int aCode)
   {
     error = new SnmpErrors( aType, aCode);
   }

   public SnmpErrors getError()
   {
     return error;
   }

   /**
    * Maps an SNMP error-status value to a sentence; any value outside 0 to 5 gives the fallback
    * text.
    */
   public static String exceptionString(int ExceptionCode){
      switch(ExceptionCode){

         case SnmpConstants.SNMP_ERR_NOSUCHNAME:
              return "There is no such variable name in this MIB.";

         case SnmpConstants.SNMP_ERR_BADVALUE:
              return "The value given has the wrong type or length.";

         case SnmpConstants.SNMP_ERR_READONLY:
              return "This variable is read only.";

         case SnmpConstants.SNMP_ERR_GENERR:
              return "A general failure occured.";

         case SnmpConstants.SNMP_ERR_TOOBIG:
              return "Response message would have been too large.";

         case SnmpConstants.SNMP_ERR_NOERROR:
              return "No Error.";
      }
      return "I don't know what occured.";
   }
}
