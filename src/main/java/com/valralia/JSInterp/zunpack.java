/*
 * Reads an archive's zip table of contents from its "control/toc" entry, then loads or checks the
 * entries it lists. The constructor parses the toc into a name-to-id table and an ordered name
 * list, and takes the description, overview, usage, OS list and package name from their one-letter
 * ids. unpack(false) walks that ordered list and routes each entry through unzip_code: it loads
 * map bytes, XOR-decoding those that start with the magic prefix, loads class bytes, records
 * extractable files and collects dependency names. verify() only reads data entries through to the
 * end, and extractfile writes one entry under a given directory.
 */
package com.valralia.JSInterp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class zunpack
{

  /**
   * Used only by unzip_verify; unzip_file reads through its own 4096-byte buffer.
   */
  private final int FILE_BLKSZ	= 64 * 1024;		// I/O block size

  /**
   * Maps an entry name to its one-letter id; a name listed twice keeps the later id.
   */
  private Hashtable toc = null;			// Archive TOC
  /**
   * Hashtable iteration order is arbitrary, so unpack walks this list to handle entries in toc
   * order.
   */
  private Vector toc_order;			// preserve order of toc
  private ZipFile zf;				// Archive zip file
  /**
   * These four tables are created together on the first unzip_code call, so they stay null until
   * unpack(false) handles an entry.
   */
  private Hashtable maps = null;		// Archive map files
  private Hashtable classes = null;		// Archive class files
  private Hashtable files = null;		// Archived files
  private Vector depends = null;		// Dependent archives
  private String archname = null;		// File name of archive
  private String packagename = null;		// Name of package (class)

  private String Description = null;
  private String Usage = null;
  private String Overview = null;
  private String oslist = null;
  /**
   * Built on the first getOSList call and returned unchanged on later calls.
   */
  private Enumeration osenum = null;
  private Enumeration tocenum = null;
  private byte[] tocbytes;

  private static final String sClass = "ClassFile";
  private static final String sMap   = "MCMFile";
  private static final String sDepend  = "Depend";
  private static final String sFile  = "File";

//
// Translate internal des header to INM style headers
//
  String translate(String des)
    {
      // Interning lets == compare by content against the literals; "M" gives "MCMFile", and any
      // other id gives null.
      String d = des.intern();
      if (d == "M")
        return sMap;
      else if (d == "C")
        return sClass;
      else if (d == "F")
        return sFile;
      return null;
    }

  public String getPackageName()
    {
      return packagename;
    }
//
// \fn     main
//
// \brief  default cmd line driver for zunpack
//
// \param  argv 1st argument is zip file name

public static void main(String argv[])
  {
    try
      {
        // A missing argument throws ArrayIndexOutOfBoundsException, which the catch below prints.
        zunpack zu = new zunpack(argv[0]);
        zu.unpack();
        zu.list();
        zu.close();
      }
    catch(Exception e)
      {
        JS.println(e);
      }
  }

  public zunpack(String name) throws IOException
    {
      archname = name;
      zf = new ZipFile(new File(name));
      // Runs at construction because unpack, list and the getters all depend on the toc fields.
      extract_toc();			// extract control toc
    }

  public String getMapDescription()
    {
      return Description;
    }
  public String getMapUsage()
    {
      return Usage;
    }
  public String getMapOverview()
    {
      return Overview;
    }
  public Enumeration getOSList()
    {
      if (osenum != null)
        return osenum;
      // Splits on the six-character separator, so "a<%os%>b" gives "a" then "b", and text without
      // it gives one element.
      String os = new String(oslist);
      int nextsep = os.indexOf("<%os%>");
      Vector vosenum = new Vector();
      while (nextsep != -1)
        {
          String t = os.substring(0, nextsep);
          vosenum.addElement(t);
          os = os.substring(nextsep + 6);
          nextsep = os.indexOf("<%os%>");
        }
      vosenum.addElement(os);
      osenum = vosenum.elements();
      return osenum;
    }
//
// /fn     close
//
// /brief  close archive
//
// /exception IOException
//
public void close() throws IOException
{
    zf.close();
}

public final static String toc_data_codes = "MCF";

public boolean has_data(String key)
{
  // A substring test, so "M", "C" and "F" match, and so does a multi-letter key such as "MC".
  return (toc_data_codes.indexOf(key) != -1);
}

//
// /fn     extract_toc
//
// /brief  extract toc from archive
//

  public final static String xor_magic = "yy~.";
  /**
   * Each byte after the four-byte magic is XORed with this value, for example 0x41 ^ 26 = 0x5B.
   */
  public final static int xor_val = 26;

private void extract_toc() throws IOException
  {
    if(JS.is_debug)
      {
        JS.println("Extracing toc in archive");
      }
    toc = new Hashtable();

    toc_order = new Vector();
    tocbytes = unzip_file_bytes(zf, "control/toc");
    // Tabs and line breaks both separate tokens, and tokens are read in pairs, id then name:
    // "M\tmaps/x\n" gives id "M" and name "maps/x". An odd token count makes nextToken throw
    // NoSuchElementException.
    StringTokenizer toks = new StringTokenizer(new String(tocbytes), "\t\n\r");
    while (toks.hasMoreTokens())
      {
        String id = toks.nextToken();
        String name = toks.nextToken();
        // Re-decodes the default-charset bytes as UTF-8.
        name = new String(name.getBytes(), "UTF8");
        id = new String(id.getBytes(), "UTF8");
        toc.put(name,id);
        toc_order.addElement(name);
        if (id.equals("E"))	// Descriptive name
          { // Name the map
            // Skips the first 11 characters, then URL-decodes the rest; a shorter name throws
            // StringIndexOutOfBoundsException.
            String mapname = name.substring(11);
            mapname = URLDecoder.decode(mapname, "UTF8");
            JS.setMapName(mapname);
            Description = mapname;
          }
        if (id.equals("O"))	// Overview
          Overview = name;

        if (id.equals("U"))	// Usage
          Usage = name;

        if (id.equals("L"))	// OS list
          oslist = name;

        if (id.equals("W"))	// Package name
          {
            // Keeps everything after the first 7 characters.
            packagename = name.substring(7);
            if(JS.is_debug)
              {
                JS.println("The package name is " + packagename);
              }
          }
      }
  }


/**
 * \fn get_toc
 * \brief retrieve archive toc
 * \return Hashtable of archive toc
 */
public Hashtable get_toc()
{
    return toc;
}

/**
 * \fn     list
 * \brief  list archive
 * \exception IOException
 */

public void list() throws IOException
{
  // Follows Hashtable order, not toc order; only entries with data ids get a size and time.
  Enumeration contents = toc.keys();
  while (contents.hasMoreElements())
    {
      String name = (String)contents.nextElement();
      String id = (String)toc.get(name);
      if (has_data(id))
        {
          ZipEntry ze = get_zent(name);
          JS.println(id + " " + name + "\t" + ze.getSize() + "\t"
                + ze.getTime());
        }
      else
        {
          JS.println(id + " " + name);
        }
    }
}

//
// /fn     unpack
// /brief  unpack archive, loading maps and control toc
public void  unpack() throws IOException
  {
    unpack(false);
  }


//
// /fn     verify
// /brief  verify archive
public void  verify() throws IOException
  {
    unpack(true);
  }

public void  unpack(boolean verify_only) throws IOException
{
  // Make list of items in archive
  Vector All = new Vector();
  Enumeration namelist = zf.entries();
  while (namelist.hasMoreElements())
    All.addElement(((ZipEntry)namelist.nextElement()).getName());
  // Remove control files
  All.removeElement("control/digest");
  All.removeElement("control/toc");

  // Extract known TOC files, from archive
  Enumeration files = toc_order.elements();

  while (files.hasMoreElements())
    {
      String name = (String)files.nextElement();
      String id = (String)toc.get(name);
      // Verification only reads data entries and stores nothing. Otherwise every toc entry goes to
      // unzip_code, where ids with no branch there do nothing.
      if (verify_only)
        {
          if (has_data(id))
            unzip_verify(zf, name);
        }
      else
          unzip_code(id, name);

      All.removeElement(name);
    }
}

private void unzip_code(String id, String name) throws IOException
{
  if (maps == null)
    {
      maps = new Hashtable();
      classes = new Hashtable();
      files = new Hashtable();
      depends = new Vector();
    }
  if (id.equals("M"))	// Is map file
    {
      byte [] mapctx = unzip_file_bytes(zf, name);
      // The first four bytes, decoded with the default charset, are compared with the magic; a map
      // shorter than four bytes throws here.
      String prefix = new String(mapctx, 0, 4);
      if (prefix.equals(xor_magic))
        {// Needs xor decode before use
          byte[] mapcxt_decode = new byte[mapctx.length - 4];
          for (int i=0; i < mapcxt_decode.length; i++)
            mapcxt_decode[i]=(byte)(mapctx[i+4] ^ xor_val);
          mapctx=mapcxt_decode;
        }
      maps.put(name,mapctx);
    }
  else if (id.equals("C"))	// Is class file
    {
      byte [] clsdata = unzip_file_bytes(zf, name);
      JSLog.log.println("Class from Archive : " + name);
      classes.put(name,clsdata);
    }
  else if (id.equals("F"))	// Is extractable file
    {
      // The content is read through but not written, because extract is false; files only records
      // which archive holds the name.
      unzip_file(zf, name, false, null);
      files.put(name, archname);
    }
  else if (id.equals("D") || id.equals("I") )	// Is a depends file
    depends.addElement(name);

  else if (id.equals("G"))
    JS.setmapUUID(name);

}

byte [] unzip_file_bytes(String name) throws IOException
  {
    return unzip_file_bytes(zf, name);
  }


byte [] unzip_file_bytes(ZipFile zf, String name) throws IOException
{
  int off = 0;
  ZipEntry ze = zf.getEntry(name);
  if (ze == null)
    throw new IOException("file not found in zip: " + name);
  // The buffer is sized from the entry's recorded length, and reading stops once read returns zero
  // or less, with off counting the bytes filled.
  int sz = (int) ze.getSize();
  byte[] data = new byte[sz];
  InputStream is = zf.getInputStream(ze);
  // Read data
  while ((sz = is.read(data, off, data.length - off)) > 0)
    off += sz;
  is.close();
  return data;
}



void extractfile(String fname, String workdir) throws IOException
{
  unzip_file(zf, fname, true, workdir);
}

String unzip_file(ZipFile zf, String fname, boolean extract,
                  String outdir) throws IOException
{
  int length = 0;
  int amt_read;
  FileOutputStream ofs = null;
  if (extract)
    {
      File outfile = new File(outdir + File.separator + fname);
      // Canonical paths resolve "..", so a name like "../x" fails the check before any file is
      // opened.
      if (!isWithinDir(new File(outdir + File.separator), outfile))
        throw new IOException("file outside extraction directory: " + fname);
      ofs= new FileOutputStream(outfile);
    }
  // Get zip entry for file
  ZipEntry ze = zf.getEntry(fname);
  if (ze == null)
    throw new IOException("file not found in zip: " + fname);
  // Counts down by the recorded size, and each chunk is written before it is subtracted.
  length = (int) ze.getSize();
  // Read file into filbuf, length left to read
  byte[] filbuf = new byte[4096];
  InputStream is = zf.getInputStream(ze);
  while (length > 0)
    {
      amt_read = is.read(filbuf);
      if (extract)
        ofs.write(filbuf, 0, amt_read);
      length -= amt_read;
    }
  if (extract)
    ofs.close();
  // Returns outdir, which is null when called from unzip_code.
  return outdir;
}

private static boolean isWithinDir(File dir, File target) throws IOException
{
  String base = dir.getCanonicalPath();
  // The trailing separator stops "/tmp/out" from matching a target such as "/tmp/outside/x".
  if (!base.endsWith(File.separator))
    base += File.separator;
  return target.getCanonicalPath().startsWith(base);
}

void unzip_verify(ZipFile zf, String name) throws IOException
{
  ZipEntry ze = zf.getEntry(name);
  if (ze == null)
    throw new IOException("file not found in zip: " + name);
  // Reads the entry to its end and discards the data, so any read or inflate failure surfaces as
  // an IOException.
  byte[] datbuf = new byte[FILE_BLKSZ];
  InputStream is = zf.getInputStream(ze);
  while ((is.read(datbuf))>0)
    ;
}

public InputStream get_inputstream(String key) throws IOException
  {
    ZipEntry ze = zf.getEntry(key);
    // Unlike unzip_file_bytes, a missing entry is logged and returns null instead of throwing.
    if (ze==null)
      {
        JSLog.log.println("No entry " + key + " in archive");
        return null;
      }
    return zf.getInputStream(ze);
  }

 public ZipEntry get_zent(String key)
   {
     return zf.getEntry(key);
   }

public Hashtable get_maps()
{
    return maps;
}

public Hashtable get_classes()
{
    return classes;
}

public Hashtable get_files()
{
    return files;
}

public Enumeration get_depends()
{
    // depends is created by unzip_code, so this needs unpack(false) to have handled at least one
    // entry first.
    return depends.elements();
}


} // end class def
