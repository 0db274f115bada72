/*
 * Serves as a resource bundle with no properties for a command file that cannot be found. Every
 * lookup prints a warning that names the file and the key, then returns the command "echo done".
 */
package com.valralia.api.unix;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;

class EmptyBundle extends PropertyResourceBundle
{
   String  missingCommandFile;
   InputStream in;
   
   public EmptyBundle(String missingCommandFile) throws IOException {
      super(new ByteArrayInputStream(new byte[0]));
      this.missingCommandFile = missingCommandFile;
   }

   public Object handleGetObject(String key) {
      System.err.println("Command file " + missingCommandFile + 
              " cannot be found in CLASSPATH");
      System.err.println("Command key " + key + " defaults to 'echo done'");

      return "echo done";
   }

}
