/*
 * Runs a separate dialog program, xgui under the install path, as a child process and controls it.
 * The first popup starts the program with command-line options built from the fields; popdown,
 * dismiss, progress updates and later popups each send one binary packet to its standard input.
 * Every packet is six ints (length, COOKIE, command, zero, serial number, value), optionally
 * followed by string bytes. Results come back as text on the child's standard output and as its
 * exit code. setTimeout and setButtonTitle only take effect if called before the process is
 * started, and most senders need a started process.
 */
package com.valralia.api.unix;

import com.valralia.api.MapApi;
import com.valralia.api.OsType;
import com.valralia.util.Log;
import com.valralia.util.MotivePrefs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public
class XDialog
{
   
   /**
    * Runs once when the class is initialized; if any of the three native libraries cannot be
    * loaded, initialization fails with UnsatisfiedLinkError.
    */
   static
   {
      System.loadLibrary("zlib");
      System.loadLibrary("clientutil");
      System.loadLibrary("xgui");
   }
   
   static final int XD_STATUS      = 1;
   static final int XD_MESSAGE     = 2;
   static final int XD_TEXTINPUT   = 3;
    
   /**
    * Command codes go in the third int of a packet; the methods below send POPUP, POPDOWN,
    * DESTROY, STATUS and MESSAGE.
    */
   static final int XDC_POPUP      = 0;
   static final int XDC_POPDOWN    = 1;
   static final int XDC_DESTROY    = 2;
   static final int XDC_STATUS     = 3;
   static final int XDC_MESSAGE    = 4;
   static final int XDC_PLAY       = 5;
   static final int XDC_ALERT      = 6;
   static final int XDC_XMAT       = 7;

/* all messages will have the following header; some messages
 * may have an additional string as a parameter */

   static final int MSGLEN        = 16;
   /**
    * Written as the second int of every packet, right after the length.
    */
   static final int COOKIE        = -1123071;

    String title;
    String message;
    int dialogType;
    /**
     * Zero or less means no -a option is passed when the process starts.
     */
    int timeout;
    String btn1;
    String btn2;
    String btn3;
    
    Process proc;
    OutputStream out;
    InputStream in;
    
    /**
     * Fifth int of dismiss, status and message packets; it grows by one after each status or
     * message packet and is never reset, not even for a new process.
     */
    int serialNum;
    /**
     * Set by dismiss, waitFor and isCanceled from the child's exit status; it stays 0 until one of
     * them sees an exit.
     */
    int exitCode;
    
   /**
    * Only stores the settings; no process is started until popup.
    */
   XDialog(int aDialogType, String aTitle, String aMessage)
   {
      dialogType = aDialogType;
      title = aTitle;
      message = aMessage;
      timeout = 0;
      out = null;
      in = null;
      proc = null;
      btn1 = null;
      btn2 = null;
      btn3 = null;
      serialNum = 0;
   }

   // all four bytes of val are written, low byte first on linux, high byte first elsewhere
   static
   int writeInt(byte[] buf, int offset, int val)
   {
      // On "linux" the low byte goes first in the 4-byte slot, otherwise last. For example, MSGLEN
      // 16 is written as 16,0,0,0 on linux and 0,0,0,16 elsewhere.
      if (OsType.getOsInterp().equals("linux")) {
         buf[(offset+0)] = (byte)val;
         buf[(offset+1)] = (byte)(val >> 8);
         buf[(offset+2)] = (byte)(val >> 16);
         buf[(offset+3)] = (byte)(val >> 24);
      } else {
         buf[(offset+0)] = (byte)(val >> 24);
         buf[(offset+1)] = (byte)(val >> 16);
         buf[(offset+2)] = (byte)(val >> 8);
         buf[(offset+3)] = (byte)val;
      }
      return 4;
   }

   /**
    * Copies the string's bytes in the platform default charset and returns how many were written;
    * null writes nothing and returns 0. The caller must size buf, using the same getBytes length,
    * or arraycopy throws IndexOutOfBoundsException.
    */
   static
   int writeString(byte[] buf, int offset, String aString)
   {
    int rv = 0;

      if (aString != null) {
         byte stringBuffer[] = aString.getBytes();
         System.arraycopy(stringBuffer, 0, buf, offset, stringBuffer.length);
         rv =  stringBuffer.length;
      }

      return rv;
   }

   private
   String[] getEnv()
   {
      // On every other OS null is returned, so Runtime.exec gives the child the parent's
      // environment.
      if (OsType.getOsInterp().equals("hpux10")) {
         String newxenv = MotivePrefs.getProperty("GlobalSettings.XENVIRONMENT","/usr/lib/X11/app-defaults/XGui");
         String envp[] = UnixNative.GetEnvList();
         boolean found = false;

         // Entries starting with XENVIRONMENT get the configured path appended to the end of the
         // whole entry.
         for (int i = 0; i < envp.length; i++) {
            if (envp[i].startsWith("XENVIRONMENT")) {
               envp[i] = envp[i] + newxenv;
               found = true;
            }
         }

         // With no such entry, a copy one element longer gets a new XENVIRONMENT= entry at the
         // end.
         if (!found) {
            String envp2[] = new String[envp.length + 1];
            System.arraycopy(envp, 0, envp2, 0, envp.length);
            envp2[envp.length] = "XENVIRONMENT=" + newxenv;
            return envp2;
         } else {
            return envp;
         }
      } else {
         return null;
      }
   }

   void popup()
   {
      GuiLog.log.println("popupi : " + toString());

      if (proc == null) {
         GuiLog.log.println("popupi (new process) : " + toString());

         int i = 0;
         // Thirty slots is more than enough: seven fixed entries plus at most four option pairs
         // makes 15.
         String args[] = new String[30];
         String motiveHome = MapApi.GetMotiveInstallPath();

         args[i++] = motiveHome + "/bin/xgui";
         args[i++] = "-l";
         // title and message must be non-null here, because exec throws NullPointerException for a
         // null array element.
         args[i++] = title;
         args[i++] = "-m";
         args[i++] = message;
         args[i++] = "-s";
         args[i++] = Integer.toString(dialogType);

            // optional timeout and button titles
         if (timeout > 0) {
            args[i++] = "-a";
            args[i++] = Integer.toString(timeout);
         }
         if (btn1 != null) {
            args[i++] = "-1";
            args[i++] = btn1;
         }
         if (btn2 != null) {
            args[i++] = "-2";
            args[i++] = btn2;
         }
         if (btn3 != null) {
            args[i++] = "-3";
            args[i++] = btn3;
         }

         Runtime rt = Runtime.getRuntime();
         // pass only the arguments actually filled in
         String myArgs[] = new String[i];
         System.arraycopy(args, 0, myArgs, 0, i);

         try {
            // If exec fails, the error is only logged and proc stays null, so the next popup tries
            // to start the program again.
            proc = rt.exec(myArgs, getEnv());
            // packets go to the new process, not to the stream of one dismissed before
            out = null;
         }
         catch (IOException ex) {
            Log.printStackTrace(ex);
         }
      } else {
         // With a process already running, the dialog is shown again by packet instead of starting
         // a second process.
         if (out == null)
            out = proc.getOutputStream();
         // Six ints, 24 bytes, are sent out of the 32-byte buffer, as for every packet.
         byte buf[] = new byte[MSGLEN+4*Integer.SIZE/8];
         int offset = 0;

         offset += writeInt(buf, offset, MSGLEN);
         offset += writeInt(buf, offset, COOKIE);
         offset += writeInt(buf, offset, XDC_POPUP);
         offset += writeInt(buf, offset, 0);
         offset += writeInt(buf, offset, 0);
         offset += writeInt(buf, offset, 0);
         try {
            out.write(buf, 0, offset);
            out.flush();
         } catch (IOException e) {
            System.out.println(e);
         }
      }
   }

   void popdown()
   {
      GuiLog.log.println("popdown : " + toString());

      // Needs a started process; popdown only hides the dialog and leaves the process running.
      if (out == null)
         out = proc.getOutputStream();
      byte buf[] = new byte[MSGLEN+4*Integer.SIZE/8];
      int offset = 0;

      offset += writeInt(buf, offset, MSGLEN);
      offset += writeInt(buf, offset, COOKIE);
      offset += writeInt(buf, offset, XDC_POPDOWN);
      offset += writeInt(buf, offset, 0);
      offset += writeInt(buf, offset, 0);
      offset += writeInt(buf, offset, 0);
      try {
         out.write(buf, 0, offset);
         out.flush();
      } catch (IOException e) {
         System.out.println(e);
      }
   }

   /**
    * Sends DESTROY with the caller's result, then blocks until the child exits and clears proc, so
    * the next popup starts a fresh process.
    */
   void dismiss(int result)
   {
      GuiLog.log.println("dismiss : " + toString());

      if (out == null)
         out = proc.getOutputStream();
      if (out == null)
         return;
      byte buf[] = new byte[MSGLEN+4*Integer.SIZE/8];
      int offset = 0;

      offset += writeInt(buf, offset, MSGLEN);
      offset += writeInt(buf, offset, COOKIE);
      offset += writeInt(buf, offset, XDC_DESTROY);
      offset += writeInt(buf, offset, 0);
      offset += writeInt(buf, offset, serialNum);
      offset += writeInt(buf, offset, result);
      try {
         out.write(buf, 0, offset);
         out.flush();
      } catch (IOException e) {
         System.out.println(e);
      }
      try {
         // If the wait is interrupted, exitCode keeps its old value and the process is destroyed
         // anyway.
         exitCode = proc.waitFor();
      } catch (InterruptedException e) {}
      proc.destroy();
      proc = null;
   }

   void setTimeout(int aTimeout)
   {
      timeout = aTimeout;
   }

   void setButtonTitle(String aTitle, int ix)
   {
      switch(ix) {
      case 0: btn1 = aTitle; break;
      case 1: btn2 = aTitle; break;
      case 2: btn3 = aTitle; break;
      }
   }

   /**
    * Blocks until the child exits and returns its exit code, or -1 if the wait is interrupted.
    */
   int waitFor()
   {
      GuiLog.log.println("waitFor : " + toString());

      int rv = -1;

      try {
         rv = exitCode = proc.waitFor();
         GuiLog.log.println("waitFor returned " + rv + " : " + toString());
      } catch (InterruptedException e) {
         GuiLog.log.println(e);
      }

      return rv;
   }

   /**
    * True when no process exists or it has already exited for any reason; exitValue throws
    * IllegalThreadStateException only while the child is still running.
    */
   boolean isCanceled()
   {
      if (proc == null)
         return true;

      try {
         exitCode = proc.exitValue();
         return true;
      } catch (IllegalThreadStateException e) {
         return false;
      }
   }

   String getResults()
   {
      GuiLog.log.println("getResults : " + toString());

      try {
         if (in == null)
            in = proc.getInputStream();
         byte[] buf = new byte[512];
         // A single read takes whatever the child has written so far, up to 512 bytes; it may
         // block until output arrives, and longer output is left for the next call.
         in.read(buf);
         in = null;
         // trim drops the zero bytes left in the unused part of the buffer along with surrounding
         // whitespace, so "OK\n" followed by 509 zeros becomes "OK".
         return (new String(buf)).trim();
      } catch (IOException e) {
         GuiLog.log.println("getResults : " + e.toString());
         Log.printStackTrace(e);
         return "";
      }
   }
   
   /**
    * Sends the percent unchecked as the packet value; for example, the first call goes out with
    * serial 0 and leaves serialNum at 1.
    */
   void setPercentComplete(int percent)
   {
      if (out == null)
         out = proc.getOutputStream();
      if (out == null)
         return;
      byte buf[] = new byte[MSGLEN+4*Integer.SIZE/8];
      int offset = 0;

      offset += writeInt(buf, offset, MSGLEN);
      offset += writeInt(buf, offset, COOKIE);
      offset += writeInt(buf, offset, XDC_STATUS);
      offset += writeInt(buf, offset, 0);
      offset += writeInt(buf, offset, serialNum);
      offset += writeInt(buf, offset, percent);
      try {
         out.write(buf, 0, offset);
         out.flush();
      } catch (IOException e) {
         System.out.println(e);
      }
      serialNum++;
   }
   
   void setProgressMessage(String msg)
   {
      // Unlike the other senders, this one returns quietly when there is no process yet.
      if (msg == null || proc == null)
         return;
      if (out == null)
         out = proc.getOutputStream();
      if (out == null)
         return;
      // The byte count uses the same default-charset encoding as writeString, so the header size
      // matches the bytes actually copied.
      int size = msg.getBytes().length;
      byte buf[] = new byte[MSGLEN+4*Integer.SIZE/8+size];
      int offset = 0;

      // The length field counts the string too. For "abc" it is 16+3=19.
      offset += writeInt(buf, offset, MSGLEN+size);
      offset += writeInt(buf, offset, COOKIE);
      offset += writeInt(buf, offset, XDC_MESSAGE);
      offset += writeInt(buf, offset, 0);
      offset += writeInt(buf, offset, serialNum);
      offset += writeInt(buf, offset, size);
      offset += writeString(buf, offset, msg);
      try {
         // Only the 24 header bytes plus the string are sent, 27 bytes for "abc", although the
         // buffer has 8 spare bytes.
         out.write(buf, 0, offset);
         out.flush();
      } catch (IOException e) {
         System.out.println(e);
      }
      serialNum++;
   }
   
}
