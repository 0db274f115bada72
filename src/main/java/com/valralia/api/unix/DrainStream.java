/*
 * Writing and reading are split: run, in its own thread, copies the source stream to a temporary
 * file, while readLine reads lines back from that file through a BufferedReader. The two are
 * linked only by this object's monitor and the rundone flag.
 */
package com.valralia.api.unix;

import com.valralia.api.ApiLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

// Copies a stream into a temporary file and lets callers read it back line by line.
class DrainStream extends Thread 
{
   InputStream   in;
   String tmpFile;
   FileOutputStream out;
   private   BufferedReader  buffReader;
   boolean rundone;
   Object waitforinput = new Object();

   public DrainStream(InputStream in, String name) throws IOException {
      this.in = in;
      tmpFile = UnixNative.TempName(".","iostream");
      ApiLog.log.println("drain to " + tmpFile);
      // The output stream is opened first because opening a FileInputStream on a file that does
      // not yet exist throws FileNotFoundException.
      out = new FileOutputStream(tmpFile);
      InputStreamReader ireader = new InputStreamReader(new FileInputStream(tmpFile));
      buffReader = new BufferedReader(ireader);
      setName(name);
      rundone = false;
   }

   public synchronized void run() {
      int  r;
      byte[]   data = new byte[128];

      while(true) {
         try {
            if((r = in.read(data)) <= 0) {
	       break;
	    } 
            out.write(data, 0, r);
	    // Wakes any caller waiting in readLine each time new bytes reach the file.
	    notifyAll();
         } catch(IOException e) {
               // An IOException (the stream closed when the process is destroyed) ends the drain
               // as the end of stream does.
               break;
         }
      }
      rundone = true;
      notifyAll();
   }
   
   
   public synchronized String readLine() throws IOException {
      String rets;
      rets = buffReader.readLine();
      // A null line before rundone is set only means the copy has not caught up, so the reader
      // waits and tries again. After rundone, null means end of data.
      while ((rets == null) && (!rundone)) {
         try {
            wait();
         } catch (InterruptedException e) {
         }
         rets = buffReader.readLine();
      }
      return rets;
   }

   /**
    * The temporary file is removed only when this object is finalized.
    */
   protected void finalize() throws Throwable {
      ApiLog.log.println("cleanup " + tmpFile);
      File delfile = new File(tmpFile);
      delfile.delete();
      super.finalize();
   }
}
