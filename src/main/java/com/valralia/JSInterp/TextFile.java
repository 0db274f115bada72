/*
 * Line-oriented text file access with one reader or writer open at a time. Opening for write drops
 * the reader reference, and opening for read drops the writer reference. Close closes whichever
 * writer or reader is held. Errors are printed and reported as false or null instead of being
 * thrown.
 */
package com.valralia.JSInterp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/* @ TextFile contains methods for reading and writing Text Files
 * Reading is from and to the files is line oriented
 */
 
public class TextFile {

  BufferedWriter fout = null;
  BufferedReader fin = null;
  String fnem = null;
  String encoding = null;

  public TextFile() {}

  /**
   * Returns null when no reader is open, at end of file, or after a read error.
   */
  public String Readln() {
    if(fin == null) return null;
    String ret = null;
    try {
      ret = fin.readLine();
    } catch (IOException e) {
      System.out.println("failed to reading file "+fnem);
      return null;
    }
    if (ret == null) return null;
    return ret;
  }

  public boolean OpenWrite(String filename, boolean appenda) {
    return OpenWrite(filename, appenda, null);
  }

  /**
   * As OpenWrite(filename, appenda), writing in the given encoding (null: the platform's).
   */
  public boolean OpenWrite(String filename, boolean appenda, String enc) {
    // The trimmed name is used as given when opening the file. fn, with '/' turned into the
    // platform separator, serves only to find and create missing parent directories. On Windows,
    // "logs/a.txt" creates the directory logs before the file is opened. A separator only at index
    // 0 creates nothing.
    filename = filename.trim();
    fin = null;
    String fn;

    if (java.io.File.separatorChar == '/') {
      fn = new String(filename);
    } else {
      fn = filename.replace('/', java.io.File.separatorChar);
    }
    int loc = fn.lastIndexOf(java.io.File.separatorChar);
    if (loc > 0) {
       String spath = fn.substring(0,loc);
       java.io.File h = new java.io.File(spath);
       if (!h.exists()) h.mkdirs() ;
    }
    fnem = new String(filename);
    try {
      if (enc == null) {
        fout = new BufferedWriter(new FileWriter(fnem, appenda));
      } else {
        // An unsupported encoding name throws UnsupportedEncodingException, which is an
        // IOException, so it is reported as a failure to open.
        OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(fnem, appenda), enc);
        encoding = w.getEncoding();
        fout = new BufferedWriter(w);
      }
    } catch (IOException e) {
      System.out.println("failed to open file "+fnem);
      return false;
    }
    return true;
  }

  /**
   * Writes the text without a line end; Writeln adds the platform line separator.
   */
  public boolean Write(String msg) {
    if (fout == null) return false;
    try {
      fout.write(msg,0,msg.length());
    } catch (IOException e) {
      System.out.println("failed to write file msg "+msg);
      return false;
    }
    return true;
  }

  /**
   * Package-level shortcut that truncates rather than appends.
   */
  boolean OpenWrite(String fnem) {
    return OpenWrite(fnem, false);
  }


  /**
   * Flushes before closing so buffered output reaches the file. When both a reader and a writer
   * are held, only the writer is closed. Returns false when nothing was opened.
   */
  public boolean Close() {
    if (fout == null && fin == null) return false;
    try {
      if (fout != null) {
        fout.flush();
        fout.close();
      } else {
        fin.close();
      }
    } catch (IOException e) {
      System.out.println("failed to close file "+fnem);
      return false;
    }
    return true;
  }

  public boolean OpenRead(String filename) {
     return OpenRead(filename, null);
  }

  /**
   * As OpenRead(filename), reading in the given encoding (null: the platform's).
   */
  public boolean OpenRead(String filename, String enc) {
     fout = null;
     File trypath = new File(filename);
     // A missing file returns false without printing anything.
     if (trypath.exists() == false) return false;
     fnem = new String(filename);
     try {
       if (enc == null)
         fin = new BufferedReader(new FileReader(fnem));
       else
         fin = new BufferedReader(new InputStreamReader(new FileInputStream(fnem), enc));
     } catch (IOException e) {
        System.out.println("failed to open file "+fnem);
        return false;
     }
     return true;
  }

  /**
   * The encoding given to OpenWrite, by its writer's name for it (e.g. "UTF8"); null if none was given.
   */
  public String getEncoding() {
    return encoding;
  }

  public boolean Writeln(String msg) {
    if (fout == null) return false;
    try {
      fout.write(msg,0,msg.length());
      fout.newLine();
    } catch (IOException e) {
      System.out.println("failed to write file msg "+msg);
      return false;
    }
    return true;
  }
}
