/*
 * Loads classes and resources from registered zip archives, but asks the system loader first.
 * addArchive registers archives by file name. loadClass checks its own cache, then
 * findSystemClass, then the rawClassBytes map, then the archives through findInArchives. It then
 * defines the class with makeClass and caches it. getResourceAsStream also tries the parent first,
 * and otherwise wraps the archive bytes in an in-memory stream. All lookups share the three
 * Hashtables, and only the two-argument loadClass is synchronized.
 */
package com.valralia.api;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipClassLoader extends ClassLoader
{
   /**
    * Maps a dotted class name, with or without a ".class" suffix, to class bytes; loadClass checks
    * it before any archive.
    */
   private   Hashtable   rawClassBytes = new Hashtable(); // archive class info
   /**
    * Defined classes, keyed by the name passed to loadClass, so each name is defined at most once
    * by this loader.
    */
   private   Hashtable   classes = new Hashtable();      // loaded classes
   /**
    * Keyed by ZipFile.getName; findInArchives walks these in Hashtable order, not in the order
    * they were added.
    */
   private   Hashtable   archives = new Hashtable();  // zip archives
   private   String      tmpDir = null;
   
   public ZipClassLoader()
   {
      String instDir = System.getProperty("motive.installpath");
      tmpDir = instDir + File.separator + "tmp";
   }
   
   public Class loadClass( String name )
      throws ClassNotFoundException
   {
      return loadClass(name, true);
   }
   
   public void addArchive(ZipFile jar)
   {
      String jarName = jar.getName();
      ZipFile zf = (ZipFile) archives.get(jarName);
      // A later archive with a name that is already registered is ignored, so the first one
      // registered wins.
      if (zf == null) {
         archives.put(jarName, jar);
      }
   }

   /**
    * Returns the bytes of the first non-directory entry named cname plus suffix in any archive, or
    * null. A read error in one archive is logged and the search moves on to the next archive.
    */
   private byte[] findInArchives(String cname, String suffix) {
      String path = cname;
      if(suffix != null) {
         path += suffix;
      }

      Enumeration entries = archives.elements();
      while(entries.hasMoreElements()) {
	 ZipFile jar = (ZipFile)entries.nextElement();
	 ZipEntry ze = jar.getEntry(path);
	 if(ze != null && !ze.isDirectory()) {
            int len;
            int off = 0;
            try {
	       // The buffer is sized from the entry's recorded size and filled by repeated reads,
	       // because one read may return fewer bytes.
	       byte[] data = new byte[(int)ze.getSize()];
	       InputStream in = jar.getInputStream(ze);
               while((len = in.read(data, off, data.length - off)) > 0) {
                  off += len;
               }
               return data;
            } catch(IOException e) {
               ApiLog.log.println("Error loading from : " + jar.getName() + " : " + e);
            }
	 }
      }

      // not found
      return null;
   }

   public InputStream getResourceAsStream(String name) {
      InputStream in = super.getResourceAsStream(name);
      if(in != null) {
         ApiLog.log.println("ClassLoad\t[System]\t: " + name);
         return in;
      }
      
      String cname = name;
      String suffix = null;
      // Splits at the last dot only when the dot is not the first character. For example,
      // "img/logo.png" gives cname "img/logo" and suffix ".png", while ".rc" stays whole with no
      // suffix.
      int dotpos = name.lastIndexOf('.');
      if(dotpos > 0) {
         suffix = "." + name.substring(dotpos + 1);
         cname = cname.substring(0,dotpos);
      }
      byte[] data = findInArchives(cname, suffix);
      if(data == null) {
	 return null;
      }
      ApiLog.log.println("ClassLoad\t[Map Archive]\t: " + name);
      return new ByteArrayInputStream(data);
   }
   
   public URL getResource(String name) {
      ApiLog.log.println("getResource(" + name + ") not implemented");
      return super.getResource(name);
   }

   public synchronized Class loadClass(String name, boolean resolve)
      throws ClassNotFoundException
   {
      Class cls = (Class)classes.get(name);
      if(cls != null) {
         ApiLog.log.println("ClassLoad\t[Cache]\t: " + name);
         return cls;
      }
      
      // system classes take precedence over archive contents
      try {
	 cls = findSystemClass(name);
	 if(cls != null) {
            ApiLog.log.println("ClassLoad\t[System]\t: " + name);
            return cls;
         }
      } catch(ClassNotFoundException e) { }
   
      // The map key and the error message use dots, but the archive lookup uses slashes: "a.b.C"
      // is searched as the entry "a/b/C.class".
      String cname = name.replace('/','.');
      byte data[] = (byte[])rawClassBytes.get(cname);
      if(data == null) {
         data = (byte[])rawClassBytes.get(cname + ".class");
         if (data == null) {   
            data = findInArchives(name.replace('.','/'), ".class");
         } else {
            ApiLog.log.println("ClassLoad\t[Map Class]\t: " + name);
         }
      } else {
         ApiLog.log.println("ClassLoad\t[Map Class]\t: " + name);
      }
      if(data == null) {
	 throw new ClassNotFoundException(cname);
      }
      
      ApiLog.log.println("ClassLoad\t[Map Archive]\t: " + name);
      cls = makeClass(name, data, resolve);
      classes.put(name, cls);
      return cls;
   }
   
   private Class makeClass(String cname, byte data[], boolean resolve)
      throws ClassFormatError
   {
      // Resolution runs only when resolve is true; the one-argument loadClass always passes true.
      Class cls = defineClass(cname, data, 0, data.length);
      if(cls == null) {
	 throw new ClassFormatError(cname);
      }
      if(resolve == true) {
	 resolveClass(cls);
      }
      return cls;
   }
      
}
