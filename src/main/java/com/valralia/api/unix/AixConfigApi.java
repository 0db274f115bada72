/*
 * Answers AIX queries about bundles, packages, patches and driver configuration by running named
 * commands through UnixProcess and turning their output into XMLEntity trees. Most methods build a
 * result entity and write an audit entry through mc.bind. Each then runs a command key and reports
 * a non-zero exit or error text through addError or MapError. In the colon-separated listings,
 * rows starting with '#' or having fewer than eight fields are skipped, so indexes 0 to 7 can be
 * read safely. Exceptions become error entities, or false in the boolean checks.
 */
package com.valralia.api.unix;

import com.valralia.api.ApiContext;
import com.valralia.api.AuditLog;
import com.valralia.api.MapError;
import com.valralia.api.XMLEntity;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class AixConfigApi extends UnixConfigApi
{
   public AixConfigApi(ApiContext ctx) {
      super(ctx);
   }
   
   public XMLEntity GetInstalledBundlesList() {
      XMLEntity entity = new XMLEntity("bundles");
      try {
         AuditLog.write(mc.bind("getInstalledBundles",
            "Retrieved list of installed bundles"));
         UnixProcess proc = UnixProcess.execute("lppListBundles");
         if(proc.getExitCode() != 0) {
            return addError(entity, proc.getErrorString());
         }

         String line;
         // Keyed on the first field, so a bundle that appears on several rows is listed once. The
         // output order follows the Hashtable, not the command output.
         Hashtable ht = new Hashtable();
         while((line = proc.readStdout()) != null) {
            if(line.startsWith("#")) continue;
       
            String[] uprd = tokenize(line, ":");
            if(uprd.length < 8) continue;
            ht.put(uprd[0], uprd[0]);
         }
         Enumeration e = ht.keys();
         while(e.hasMoreElements()) {
             String key = (String) e.nextElement();
             XMLEntity child = new XMLEntity("bundle");  
             child.AddAttribute("name", key);
             entity.AddEntity(child);
         }
         return entity;
      } catch(Exception e) {
         return addError(entity, e);
      }
   }

   public XMLEntity GetInstalledPackagesList() {
      XMLEntity entity = new XMLEntity("packages");
      try {
         AuditLog.write(mc.bind("getInstalledPackage",
            "Retrieved list of all installed packages"));
         UnixProcess proc = UnixProcess.execute("lppListProducts");
         if(proc.getExitCode() != 0) {
            return addError(entity, proc.getErrorString());
         }

         String line;
         while((line = proc.readStdout()) != null) {
            if(line.startsWith("#")) continue;
            // Lines shorter than 2 chars or with fewer than 8 fields are skipped.
            if(line.length() < 2) continue;
       
            String[] uprd = tokenize(line, ":");
            if(uprd.length < 8) continue;
            XMLEntity child = new XMLEntity("package");
            // Field mapping: index 0 gives package, 1 name, 2 version, 5 lang and 7 description;
            // fields 3, 4 and 6 are not used here.
            child.AddAttribute("name", uprd[1]);
            child.AddAttribute("package", uprd[0]);
            child.AddAttribute("version", uprd[2]);
            child.AddAttribute("lang", uprd[5]);
            child.AddAttribute("description", uprd[7]);
            entity.AddEntity(child);
         }
         return entity;
      } catch(Exception e) {
         return addError(entity, e);
      }
   }
   
   public XMLEntity GetInstalledPackageInfo(String pkg)  {
      XMLEntity entity = new XMLEntity("Package_Info");
      if(pkg == null || pkg.length() == 0) {
         return MapError.paramError(entity, "name");
      }
      entity.AddAttribute("name", pkg);
      try {
         AuditLog.write(mc.bind("getInstalledPackageInfo",
            "Retrieved information for installed package {0}", pkg));
         UnixProcess proc = UnixProcess.execute("lppListFiles", pkg);
	 // Exit code 1 is reported as an unknown package; any other non-zero code goes through
	 // addError with the command's error text.
	 if(proc.getExitCode() == 1) {
	    return MapError.notFoundError(entity, pkg);
	 }
         if(proc.getExitCode() != 0) {
            return addError(entity, proc.getErrorString());
         }

	 // files holds the next 1-based index, so the count is files - 1. For example, three file rows
	 // give file_1 to file_3 and file_count 3.
	 int files = 1;
	 String line;
         while((line = proc.readStdout()) != null) {
	    if(line.startsWith("#")) continue;
	    if(line.length() < 2) continue;
	    
	    
	    try {
	       // the file name follows the last ':'
	       int colon = line.lastIndexOf(':');
	       // A row with no colon, or with its only colon at position 0, adds no file attribute.
	       if(colon > 0) {
	          entity.AddAttribute("file_" + files, line.substring(colon + 1));
	          files++;
	       }
	    } catch ( NoSuchElementException e ) {
	       System.err.println("Bogus line : " + line);
	    }
	 }
         entity.AddAttribute("file_count", String.valueOf(files-1));
         return entity;
      } catch(Exception e) {
         return addError(entity, e);
      }
   }
   
   public boolean isPackageInstalled(String name) {
      if((name == null) || (name.length() == 0)) {
         return false;
      }
      try {
         AuditLog.write(mc.bind("checkForInstalledPackage", 
            "Check if package {0} is installed", name));
         UnixProcess proc = UnixProcess.execute("lppListProduct", name);
         // The answer depends on the error output, not the exit code: any stderr text, or any
         // exception, means not installed.
         String err = proc.getErrorString();
         if((err != null) && (err.length() > 0)) {
            return false;
         }
	 return true;
      } catch(Exception e) {
         return false;
      }
   }
   
   public XMLEntity IsPackageInstalled(String name)  {
      XMLEntity entity = new XMLEntity("IsPackageInstalled");
      if(name == null || name.length() == 0) {
         return MapError.paramError(entity, "name");
      }
      entity.AddAttribute("name", name);
      try {
         AuditLog.write(mc.bind("checkForInstalledPackage",
            "Check if package {0} is installed", name));
         UnixProcess proc = UnixProcess.execute("lppListProduct", name);
         String err = proc.getErrorString();
         if((err != null) && (err.length() > 0)) {
            return MapError.notFoundError(entity, name);
         }
         return entity;
      } catch(Exception e) {
         return addError(entity, e);
      }
   }
   
   public XMLEntity GetInstalledPatchList()  {
      XMLEntity entity = new XMLEntity("patches");
      try {
         AuditLog.write(mc.bind("getInstalledPatch",
            "Retrieved list of installed patches"));
         UnixProcess proc = UnixProcess.execute("lppListPatches");
         if(proc.getExitCode() != 0) {
            return addError(entity, proc.getErrorString());
         }

         String line;
         while((line = proc.readStdout()) != null) {
            if(line.startsWith("#")) continue;
       
            String[] uprd = tokenize(line, ":");
            if(uprd.length < 8) continue;
	    // Only rows whose field 6 trims to "F" are reported; all other rows are dropped.
	    if(!uprd[6].trim().equals("F")) {
	       continue;
	    }
	    String version = uprd[2].trim();
            XMLEntity child = new XMLEntity("patch");
            child.AddAttribute("name", uprd[1]);
            child.AddAttribute("package", uprd[0]);
            child.AddAttribute("version", version);
            child.AddAttribute("fix_state", uprd[5]);
	    // The ptf attribute is added only when field 4 is not blank.
	    if(uprd[4].trim().length() > 0) {
               child.AddAttribute("ptf",uprd[4]);
	    }
            entity.AddEntity(child);
         }
         return entity;
      } catch(Exception e) {
         return addError(entity, e);
      }
   }
   
   public boolean isPatchInstalled(String fix) {
      if((fix == null) || (fix.length() == 0)) {
	 return false;
      }
      try {
         AuditLog.write(mc.bind("checkForInstalledPatch", 
            "Check if patch {0} is installed", fix));
         UnixProcess proc = UnixProcess.execute("lppListProduct", fix);
         String err = proc.getErrorString();
         if((err != null) && (err.length() > 0)) {
            return false;
         }
	 String line;
         // With empty error output, the method returns true at the first row that passes the same
         // field-count and "F" checks as the listing.
         while((line = proc.readStdout()) != null) {
	    if(line.startsWith("#")) continue;
	    String[] uprd = tokenize(line, ":");
	    if(uprd.length < 8) continue;
	    if(!uprd[6].trim().equals("F")) {
	       continue;
	    }
	    return true;
	 }
	 // No row has state "F".
	 return false;
      } catch(Exception e) {
         return false;
      }
   }
      
   public XMLEntity IsPatchInstalled(String fix)  {
      XMLEntity entity = new XMLEntity("IsPatchInstalled");
      if(fix == null || fix.length() == 0) {
         return MapError.paramError(entity, "name");
      }
      entity.AddAttribute("name", fix);
      try {
         AuditLog.write(mc.bind("checkForInstalledPatch",
            "Check if patch {0} is installed", fix));
         // A fix that produces no error text but has no "F" row still returns the entity with only
         // its name attribute.
         UnixProcess proc = UnixProcess.execute("lppListPatch", fix);
         String err = proc.getErrorString();
         if((err != null) && (err.length() > 0)) {
            return MapError.notFoundError(entity, fix);
         }
         
	 String line;
         while((line = proc.readStdout()) != null) {
	    if(line.startsWith("#")) continue;
       
	    String[] uprd = tokenize(line, ":");
	    if(uprd.length < 8) continue;
	    if(!uprd[6].trim().equals("F")) {
	       continue;
	    }
	    String version = uprd[2].trim();
	    XMLEntity child = new XMLEntity("patch");
	    child.AddAttribute("name", uprd[1]);
	    child.AddAttribute("package", uprd[0]);
	    child.AddAttribute("version", version);
	    child.AddAttribute("fix_state", uprd[5]);
	    if(uprd[4].trim().length() > 0) {
               child.AddAttribute("ptf",uprd[4]);
	    }
	    entity.AddEntity(child);
	 }
         return entity;
      } catch(Exception e) {
         return addError(entity, e);
      }
   }

  public XMLEntity GetDriverConfigInfo(String key, String value) {
     XMLEntity   entity = new XMLEntity("GetDriverConfigInfo");
     boolean     all = false;

     // Null is a parameter error. An empty string asks for every parameter through noAll, and any
     // other value is looked up alone through noOne.
     if(value == null) return MapError.paramError(entity, "parameter");
     
     try {
        UnixProcess proc = null;
        if(value.length() == 0) {
           proc = UnixProcess.execute("noAll");
	   all = true;
        } else {
           proc = UnixProcess.execute("noOne", value);
	   entity.AddAttribute("parameter", value);
	}
        // Any non-zero exit is reported as not found for the requested value, even in the
        // empty-value case.
        if(proc.getExitCode() != 0) {
	   return MapError.notFoundError(entity, value);
	}
	
	String line;
	while ((line = proc.readStdout()) != null) {
	   if (line.startsWith("#")) continue;
	   if(line.length() < 2) continue;
	   
	   // Rows must split on '=' into exactly two tokens. For example, "a=b=c" gives three tokens
	   // and is skipped, while "a==b" gives two.
	   StringTokenizer toks = new StringTokenizer(line, "=");
	   if(toks.countTokens() != 2) {
	      continue;
	   }
	   // The key and value parameters are reused here to hold each row's parsed fields.
	   key = toks.nextToken();
	   value = toks.nextToken();
	   if(all) {
	      XMLEntity child = new XMLEntity("param");
	      child.AddAttribute("parameter", key.trim());
	      child.AddAttribute("value", value.trim());
	      entity.AddEntity(child);
	   } else {
	      // In single mode the value goes onto the result entity itself instead of onto a child.
	      entity.AddAttribute("value", value.trim());
	   }
        }
        return entity;
     } catch (Exception e) {
          return addError(entity, e);
     }
  }
}
