/*
 * Opens a zip archive and reads its "control/toc" entry into a table that maps each entry name to
 * a one-letter type code, keeping the entries in file order. The same pass records metadata lines,
 * such as description, overview, usage, OS list and package name. unpack then walks the entries in
 * that order and sorts each one by code: map and class entries are stored as byte arrays, other
 * files by name, and dependencies in a list. verify instead only reads the data entries through.
 * The constructor must run first, and the table getters return null until unpack(false) has
 * handled at least one entry.
 */
package com.valralia.JSInterp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class zunpack
{
   /**
    * Read buffer size for unzip_verify; unzip_file uses twice this.
    */
   private final int FILE_BLKSZ = 65536;

   /**
    * Filled by extract_toc: the key is the second token of each TOC pair and the value is the
    * first, so metadata codes such as E, O, U, L and W appear here as well.
    */
   private Hashtable toc = null;            // map from data file name
                                            // to type:
                                            // M:  MCMFile
                                            // C:  ClassFile
                                            // F:  File
                                            // D, I:  Depends File
   // Organizational codes
   private static final String sClass	= "ClassFile";
   private static final String sMap     = "MCMFile";
   private static final String sDepend  = "Depend";
   private static final String sFile    = "File";
   /**
    * has_data treats a code as data when it occurs anywhere in this string, so M, C and F count as
    * data.
    */
   public static final String toc_data_codes = "MCF";
   /**
    * unzip_code strips this four-character prefix from M entries that begin with it and XORs each
    * remaining byte with xor_val.
    */
   public static final String xor_magic = "yy~.";
   public static final int xor_val = 26;
   private String Description = null;
   private String Usage = null;
   private String Overview = null;
   private String oslist = null;
   /**
    * Names in the order they appear in the TOC, because Hashtable iteration order is unspecified;
    * unpack walks this.
    */
   private Vector toc_order;
   /**
    * getOSList builds osenum once and returns that same object on later calls.
    */
   private Enumeration osenum = null, tocenum = null;

   private byte[] tocbytes;
   private ZipFile zf;
   private Hashtable maps = null;    // all .mcm files.
   private Hashtable classes = null; // class files
   private Hashtable files = null;   // other files
   private Vector depends = null;    // Dependant files
   private String archname = null;
   private String packagename = null;

   /** Returns the table of contents (TOC) for the map
   The TOC is a Hashtable of key-value pairs.
   The key is the filename inside the map file
   The value is a String indicating the type of
   the file.
   *
   * @return a Hashtable that represents the TOC.
   */
   public Hashtable get_toc()
   {
      return toc;
   }

   public void close() throws IOException
   {
      zf.close();
   }

   /**
    * The TOC is parsed right away, so an archive without "control/toc" fails at construction.
    */
   public zunpack (String archname) throws IOException
   {
      this.archname = archname;
      zf = new ZipFile(new File(archname));
      // Extract table of contents
      extract_toc();
   }

   /** Reads every data entry listed in the TOC to check that it can be read.
    */
   public void verify() throws IOException
   {
      this.unpack(true);
   }

   /**
    * Reads the entry in 64 KiB blocks and discards the bytes, so a missing or unreadable entry
    * shows up as an IOException.
    */
   void unzip_verify(ZipFile aZFile, String entry_name) throws IOException {
      ZipEntry my_zent = aZFile.getEntry(entry_name);
      if(my_zent == null) {
         throw new IOException("file not found in zip: " + entry_name);
      }
      byte[] b_in = new byte[FILE_BLKSZ];
      int bytes_read;
      InputStream is = aZFile.getInputStream(my_zent);
      while((bytes_read = is.read(b_in)) > 0) {
      }
   }
   /** get ZipEntry for a filename in the archive
   *
   * @return        A ZipEntry that can be accessed using getSize and getTime.
   */
   public ZipEntry get_zent(String filename)
   {
      return zf.getEntry(filename);
   }

   /**
    * Interning makes the == tests against the interned literals valid; a code other than M, C or F
    * gives null.
    */
   String translate(String code)
   {
      //Return some details on each type of map file
      String cd = code.intern();
      if(cd == "M")
      {
         return sMap;
      }
      else if (cd == "C")
      {
         return sClass;
      }
      else if (cd == "F")
      {
         return sFile;
      }
      else
      {
         return null;
      }
   }

   private void extract_toc() throws IOException
   {
      if(JS.is_debug) {
         JS.println("Extracing toc in archive");
      }
      toc = new Hashtable();
      toc_order = new Vector();
      tocbytes = unzip_file_bytes(zf, "control/toc");
      // Splitting on tab, newline and CR pairs each code with its name, so the line "C\tfoo.class"
      // gives key "C" and value "foo.class"; empty fields collapse.
      StringTokenizer st = new StringTokenizer(new String(tocbytes), "\t\n\r");
      while(st.hasMoreTokens()) {
         String key = st.nextToken();
         String value = st.nextToken();
         // A repeated name keeps the later code in toc but is added to toc_order twice.
         toc.put(value, key);
         toc_order.addElement(value);
         if(key.equals("E")) {
            // The map name is the URL-decoded text after the first 11 characters, while
            // Description keeps the whole value.
            JS.setMapName(JS.DecodeUrlEncoded(value.substring(11)));
            Description = value;
         }
         if(key.equals("O")) {
            Overview = value;
         }
         if(key.equals("U")) {
            Usage = value;
         }
         if(key.equals("L")) {
            oslist = value;
         }
         if(key.equals("W")) {
            // The package name is the value with its first 7 characters dropped.
            packagename = value.substring(7);
            if(JS.is_debug) {
               JS.println("The package name is " + packagename);
            }
         }
      }
   }

   byte[] unzip_file_bytes(ZipFile zf, String filename) throws IOException {
      ZipEntry my_zent = zf.getEntry(filename);
      if(my_zent == null) {
         throw new IOException("file not found in zip: " + filename);
      }
      // The buffer is sized from the entry's declared size, and the loop fills it until read
      // returns no more bytes.
      byte [] ba = new byte[(int)my_zent.getSize()];
      InputStream is = zf.getInputStream(my_zent);
      int bytes_read, bytes_offset = 0;
      while((bytes_read = is.read(ba, bytes_offset, ba.length - bytes_offset)) > 0) {
         bytes_offset += bytes_read;
      }
      return ba;
   }

   public String getPackageName()
   {
      return packagename;
   }

   public Enumeration getOSList()
   {
      if(osenum != null)
         return osenum;
      // Splits on the six-character delimiter "<%os%>": "a<%os%>b" gives "a" and "b", and text
      // without it gives one element.
      String oslt = new String(oslist);
      int tkn = oslt.indexOf("<%os%>");
      String root;
      Vector v = new Vector();
      while(tkn != -1)
      {
         root = oslt.substring(0, tkn);
         v.addElement(root);
         oslt = oslt.substring(tkn+6);
         tkn = oslt.indexOf("<%os%>");
      }
      v.addElement(oslt);
      osenum = v.elements();
      return osenum;
   }

   public void list() throws IOException
   {
      //Display the contents of the TOC on
      //stdout
      Enumeration keys = toc.keys();
      // Data entries also print their size and modification time; other entries print only the
      // code and the name.
      while(keys.hasMoreElements())
      {
         String key = (String)keys.nextElement();
         String value = (String)toc.get(key);
         if(has_data(value)) {
            ZipEntry my_zent = get_zent(key);
            JS.println(value + " " + key + "\t" + my_zent.getSize() + "\t" + my_zent.getTime());
         } else {
            JS.println(value + " " + key);
         }
      }
   }

   public String getMapUsage()
   {
      return Usage;
   }

   /**
    * Takes the archive path as the first argument, then unpacks, lists and closes it; any
    * exception is printed.
    */
   public static void main (String[] argv)
   {
      try
      {
         zunpack jd = new zunpack(argv[0]);
         jd.unpack(false);
         jd.list();
         jd.close();
      }
      catch (Exception ex2)
      {
         JS.println(ex2);
      }
   }

   public Hashtable get_maps()
   {
      return maps;
   }

   String unzip_file(ZipFile zf, String filename, boolean writeout, String outtaDir) throws IOException {
      FileOutputStream fos = null;
      if(writeout) {
         // Both paths are made canonical so that a name which uses ".." to resolve outside
         // outtaDir is refused before any file is created.
         File base = new File(outtaDir + File.separator).getCanonicalFile();
         File target = new File(outtaDir + File.separator + filename).getCanonicalFile();
         if(!isWithin(base, target)) {
            throw new IOException("entry outside target directory: " + filename);
         }
         fos = new FileOutputStream(target);
      }
      ZipEntry my_zent = zf.getEntry(filename);
      if(my_zent == null) {
         throw new IOException("file not found in zip: " + filename);
      }
      // Counts down the declared size and writes the bytes only when writeout is set; the
      // directory is returned unchanged.
      int fsize = (int)my_zent.getSize();
      byte[] b_in = new byte[FILE_BLKSZ * 2];
      InputStream is = zf.getInputStream(my_zent);
      int bytes_read;
      while(fsize > 0) {
         bytes_read = is.read(b_in);
         if(writeout) {
            fos.write(b_in, 0, bytes_read);
         }
         fsize -= bytes_read;
      }
      if(writeout) {
         fos.close();
      }
      return outtaDir;
   }
   /**
    * The appended separator stops a base of "/out" from matching "/outside/x"; the test is a
    * prefix match on the path strings.
    */
   private static boolean isWithin(File base, File target) {
      String b = base.getPath();
      if(!b.endsWith(File.separator)) {
         b += File.separator;
      }
      return target.getPath().startsWith(b);
   }
   void extractfile(String src, String dest) throws IOException {
      unzip_file(zf, src, true, dest);
   }

   public Hashtable get_classes()
   {
      return classes;
   }

   public Hashtable get_files()
   {
      return files;
   }

   public boolean has_data(String mapkey)
   {
      if(toc_data_codes.indexOf(mapkey) == -1) {
         return false;
      }
      return true;
   }

   public void unpack() throws IOException
   {
      unpack(false);
   }

   public void unpack(boolean verify) throws IOException
   {
      // Collect the files in the map that are not
      // registered in the TOC.
      Vector missed_files = new Vector();
      for (Enumeration e = zf.entries(); e.hasMoreElements();) {
         ZipEntry j = (ZipEntry) e.nextElement();
         missed_files.addElement(j.getName());
      }
      missed_files.removeElement("control/digest");
      missed_files.removeElement("control/toc");

      // Now let's unzip it
      Enumeration key_enum = toc_order.elements();
      while(key_enum.hasMoreElements()) {
         String key = (String) key_enum.nextElement();
         String value = (String) toc.get(key);
         if(verify) {
            if (has_data(value) ) {
               unzip_verify(zf, key);
            }
         } else {
            unzip_code(value, key);
         }
         missed_files.removeElement(key);
      }
   }


   public Enumeration get_depends()
   {
      // depends is null until unzip_code has run, so call this after unpack(false).
      return depends.elements();
   }

   public String getMapOverview()
   {
      return Overview;
   }

   public java.io.InputStream get_inputstream(String filename) throws java.io.IOException
   {
      return zf.getInputStream(zf.getEntry(filename));
   }
   private void unzip_code(String code, String filename) throws IOException
   {
      // All four tables are created together on the first call.
      if (maps == null)
      {
         maps = new Hashtable();
         classes = new Hashtable();
         files = new Hashtable();
         depends = new Vector();
      }
      if (code.equals("M"))
      {
         byte[] ba = unzip_file_bytes(zf, filename);
         // For example, a 10-byte entry that starts with the marker becomes 6 bytes, and a byte of
         // 0x41 turns into 0x5B.
         String s_maybe = new String(ba, 0, 4);
         // map data prefixed with the magic is XOR-obfuscated
         if(s_maybe.equals(xor_magic)) {
            byte[] new_ba = new byte[ba.length - xor_magic.length()];
            for(int i = 0; i < new_ba.length; ++i) {
               new_ba[i] = (byte) (ba[i + 4] ^ xor_val);
            }
            ba = new_ba;
         }
         maps.put(filename, ba);
      }
      else if (code.equals("C"))
      {
         byte[] ba = unzip_file_bytes(zf, filename);
         classes.put(filename, ba);
      }
      else if (code.equals("F"))
      {
         // The entry is read through but not kept; files maps its name to the archive path.
         unzip_file(zf, filename, false, null);
         files.put(filename, archname);
      }
      else if (code.equals("D") || code.equals("I"))
      {
         depends.addElement(filename);
      }
      else if (code.equals("G"))
      {
         // For G, the entry name itself is passed on as the map UUID.
         JS.setmapUUID(filename);
      }
   }
}
