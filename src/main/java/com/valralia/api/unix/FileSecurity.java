package com.valralia.api.unix;

import com.valralia.JSInterp.MotSecInterface;

/**
 * Answers file permission checks with booleans instead of exceptions. The security manager is
 * captured once, when the class loads. If it implements MotSecInterface, its exclusion list is
 * checked first, and an excluded name is refused. Read, write, delete and execute then ask the
 * standard manager and turn a SecurityException into false. Create and stat use the exclusion list
 * alone. With no manager installed, every check returns true.
 */
public class FileSecurity
{
   /**
    * Read only in the static block, so a security manager installed later is not seen by these
    * checks.
    */
   static SecurityManager securityManager;
   static MotSecInterface motSecurity;
   
   static {
      securityManager = System.getSecurityManager();
      // A manager that does not implement MotSecInterface leaves motSecurity null.
      if (securityManager instanceof MotSecInterface)
         motSecurity = (MotSecInterface) securityManager;
   }
   
   public static boolean checkRead(Object context, String name) {
      if(motSecurity != null) {
         if(motSecurity.isExcluded(name)) {
            return false;
         }
      }
      try {
         if(securityManager != null) {
	    securityManager.checkRead(name);
	 }
      } catch(SecurityException e) {
         return false;
      }
      return true;
   }
   
   public static boolean checkWrite(Object context, String name) {
      if(motSecurity != null) {
         if(motSecurity.isExcluded(name)) {
            return false;
         }
      }
      try {
         if(securityManager != null) {
	    securityManager.checkWrite(name);
	 }
      } catch(SecurityException e) {   
         return false;
      }
      return true;
   }
   
   public static boolean checkDelete(Object context, String name) {
      if(motSecurity != null) {
         if(motSecurity.isExcluded(name)) {
            return false;
         }
      }
      try {
         if(securityManager != null) {
	    securityManager.checkDelete(name);
	 }
      } catch(SecurityException e) {
         return false;
      }
      return true;
   }
   
   public static boolean checkExecute(Object context, String name) {
      if(motSecurity != null) {
         if(motSecurity.isExcluded(name)) {
            return false;
         }
      }
      try {
         if(securityManager != null) {
	    securityManager.checkExec(name);
	 }
      } catch(SecurityException e) {
         return false; 
      }
      return true;
   }
   
   /**
    * Create has no standard SecurityManager check, so only the exclusion list can refuse it.
    */
   public static boolean checkCreate(Object context, String name) {
      if(motSecurity != null) {
         if(motSecurity.isExcluded(name)) {
            return false;
         }
      }
      return true;
   }

   /**
    * Like checkCreate, stat is refused only when the name is on the exclusion list.
    */
   public static boolean checkStat(Object context, String name) {
      if(motSecurity != null) {
         if(motSecurity.isExcluded(name)) {
            return false;
         }
      }  
      return true;
   }
}
