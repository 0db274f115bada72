/*
 * Adds AIX file queries to UnixFileApi. CheckDependencies lists the shared libraries of an
 * executable from dump output, and GetMountedFileSystemNames lists mounted file systems from
 * listFilesystems output. Both read command output line by line into attributes or child entities
 * and record the query in the audit log.
 */
package com.valralia.api.unix;

import com.valralia.api.ApiContext;
import com.valralia.api.AuditLog;
import com.valralia.api.MapError;
import com.valralia.api.XMLEntity;

import java.io.File;
import java.util.StringTokenizer;

public class AixFileApi extends UnixFileApi
{
   public AixFileApi(ApiContext ctx) {
      super(ctx);
   }

   public XMLEntity CheckDependencies(String param) {
      XMLEntity entity = new XMLEntity("Check_Dependencies");
      if((param == null) || (param.length() == 0)) {
         return MapError.paramError(entity, "exePath");
      }
      try {
	 // Existence is checked before running dump, so a missing path gives a not-found error instead
	 // of a command failure.
	 File file = new File(param);
	 if(!file.exists()) {
	    return MapError.notFoundError(entity, param);
	 }
      } catch(SecurityException e) {
         return MapError.securityError(entity);
      }
      entity.AddAttribute("name", param);
      try {
         UnixProcess proc = UnixProcess.execute("dump", param);
         if(proc.getExitCode() != 0) {
            return addError(entity, proc.getErrorString());
         }

	 int lib = 1;
	 String line;
         while((line = proc.readStdout()) != null ) {
	    String lin = line.trim();
	    if(lin.length() < 1) {
	        continue;
	    }
	    // A line starting with '[' ends the library section, and the entity is returned at once
	    // without the audit entry written below.
	    if(lin.startsWith("[")) {
	        return entity;
	    }
            char c = lin.charAt(0);
            // Rows that pass this leading-character test are taken as library entries, numbered
            // library_1, library_2 and so on.
            if((c > '0') && (c < '9')) {
		String lib_name = element(lin, 2," \t");
		entity.AddAttribute("library_" + lib++, lib_name);
	    }
	 }
         AuditLog.write(mc.bind("getFileDependencies",
            "Get dependencies for file {0}", param));
         return entity;
      } catch(Exception e) {
         return addError(entity, e);
      }
   }
   
   public XMLEntity GetMountedFileSystemNames(){
      XMLEntity entity = new XMLEntity("File System Names");
      try
      {   
         UnixProcess proc = UnixProcess.execute("listFilesystems");
         proc.checkExitCode(true);
         String line;
	 while ((line = proc.readStdout()) != null) {
	     if (line.startsWith("#"))continue;
	     StringTokenizer toks = new StringTokenizer(line, ":");
	     // Lines with fewer than three colon fields are skipped.
	     if (toks.countTokens() < 3) continue;
	     // Field 0 goes to mount_point, field 1 to name and field 2 to type; any later fields are
	     // ignored.
	     String uprd[] = new String[toks.countTokens()];
	     uprd[0] = toks.nextToken();
	     uprd[1] = toks.nextToken();
	     uprd[2] = toks.nextToken();
	     
	     XMLEntity child = new XMLEntity("fileSystem");
	     entity.AddEntity(child);
	     child.AddAttribute("name", uprd[1]);
	     child.AddAttribute("mount_point", uprd[0]);
	     child.AddAttribute("type", uprd[2]); 
     } 
      AuditLog.write(mc.bind("getMountedFilesystemNames", 
         "Retrieve mounted file system names"));
	 }
     catch(Exception e)
	 {
         return addError(entity, e);
      }
      return entity;
      
   }

   /**
    * Returns the row-th token, counting from 1, or an empty string if the line has fewer tokens.
    * For example, row 2 of "3 libx.a" with delimiters " \t" is "libx.a".
    */
   private String element(String line, int row, String delim) {
      String s = "";
      StringTokenizer st = new StringTokenizer(line, delim);
      if(st.countTokens() < row) {
         return s;
      }
      for(int i=0; i < row; i++) {
	 s = st.nextToken();
      }
      return s;
   }

   public XMLEntity GetPropertiesAndVersions(String version) {
      return null;
   }
   public XMLEntity GetMotiveVersions(String version) {
      return null;
   }
}
