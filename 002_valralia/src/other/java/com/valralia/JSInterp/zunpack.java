/*
 * Opens a zip archive and parses its "control/toc" entry, which lists pairs of a one-letter type
 * code and an entry name separated by tabs or line breaks. The constructor parses the toc at once,
 * keeping the listing order and picking out the entries coded E, O, U, L and W as description,
 * overview, usage, OS list and package name. unpack walks the toc in order. In verify mode it only
 * reads through entries whose code has data; otherwise unzip_code stores map and class bytes,
 * records F files and dependency names, and passes the G name to JS. close releases the zip.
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

public class zunpack {
    private static final String sClass = "ClassFile";
    private static final String sMap   = "MCMFile";
    private static final String sDepend     = "Depend";
    private static final String sFile  = "File";
    
    /**
     * Scratch buffer size for unzip_verify, which only reads through data and never keeps it.
     */
    private final int FILE_BLKSZ = 64 * 1024;
    /**
     * Maps each entry name to its type code; toc_order keeps the listing order, which the
     * Hashtable does not.
     */
    private Hashtable toc = null;
    private String Description  = null;
    private String Usage = null;
    private String Overview = null;
    private String oslist   = null;
    private Vector  toc_order;
    private Enumeration osenum = null;
    private Enumeration tocenum = null;
    private byte[] tocbytes;
    private ZipFile zf;

    /**
     * These four tables are created together on the first unzip_code call, so they stay null until
     * unpack(false) reaches a toc entry.
     */
    private Hashtable maps = null;
    private Hashtable classes = null;
    private Hashtable files = null;
    private Vector  depends = null;
    
    private String archname = null;
    private String packagename = null;

    void extractfile(String name, String path) throws IOException {
        unzip_file(zf, name, true, path);
    }

    public Hashtable get_toc() {
        return toc;
    }

    public void close() throws IOException {
        zf.close();
    }

    /**
     * Throws IOException if the file is not a readable zip or has no "control/toc" entry.
     */
    public zunpack(String name) throws IOException {
        archname = name;
        zf = new ZipFile(new File(name));
        extract_toc();
    }

    public void verify() throws IOException {
        unpack(true);
    }

    /**
     * Decompresses the whole entry and discards the bytes; it succeeds when the read reaches the
     * end without an IOException, and a missing entry throws.
     */
    void unzip_verify(ZipFile zip, String name)
        throws IOException
    {
	ZipEntry thisPart = zip.getEntry(name);
	if(thisPart == null)
	    throw new IOException("file not found in zip: " + name);
	byte[] buff = new byte[FILE_BLKSZ];
	InputStream zin = zip.getInputStream(thisPart);
	int bytesread = 0;
	while ((bytesread = zin.read(buff)) > 0) ;
        return;
    }

    public ZipEntry get_zent(String name) {
        return zf.getEntry(name);
    }

    /**
     * The code is interned so that == can compare it with the literals: "C" gives "ClassFile", and
     * any code other than M, C or F gives null.
     */
    String translate(String code) {
        code = code.intern();
        if(code == "M") {
	    return sMap;
        }
        if(code == "C") {
	    return sClass;
        }
        if(code == "F") {
	    return sFile;
        }
        return null;
    }

    private void extract_toc() throws IOException {
        if(JS.is_debug) {
	    JS.println("Extracing toc in archive");
        }
        toc = new Hashtable();
        toc_order = new Vector();
        tocbytes = unzip_file_bytes(zf, "control/toc");
        // Tokens alternate type then name, so an odd token count makes the second nextToken throw
        // NoSuchElementException.
        StringTokenizer tok = new StringTokenizer(new String(tocbytes), "\t\n\r");
        while(tok.hasMoreTokens()) {
	    String type = tok.nextToken();
	    String name = tok.nextToken();
            name      = new String(name.getBytes(),"UTF8");
            type      = new String(type.getBytes(),"UTF8");
	    toc.put(name, type);
	    toc_order.addElement(name);
	    // For an E entry, the first 11 characters are dropped and the rest is URL-decoded as
	    // UTF-8; the result is both the map name given to JS and the description.
	    if(type.equals("E")) {
                //entry point is normally UTF8 encoded, so we need to decode
                String classname = URLDecoder.decode(name.substring(11),"UTF8");
                JS.setMapName(classname);
		Description = classname;
	    }
	    if(type.equals("O")) {
		Overview = name;
	    }
	    if(type.equals("U")) {
		Usage = name;
	    }
	    if(type.equals("L")) {
		oslist = name;
            }
	    if(type.equals("W")) {
		// For a W entry, the package name is the entry name minus its first 7 characters.
		packagename = name.substring(7);
                    if(JS.is_debug)
                        JS.println ("The package name is "+packagename);
	    }
        }
    }

    byte[] unzip_file_bytes(String name)
        throws IOException
    {
	return unzip_file_bytes(zf, name);
    }

    public String getPackageName() {
	return packagename;
    }

    /**
     * Splits the L name on "<%os%>", so "a<%os%>b" yields "a" and "b", and a name without the
     * marker yields one element; the enumeration is cached, so later calls return the same object,
     * already advanced by earlier readers.
     */
    public Enumeration getOSList() {
	if(osenum != null) {
	    return osenum;
        }
	String list = new String(oslist);
	int i = list.indexOf("<%os%>");
	Vector vector = new Vector();
	for(; i != -1; i = list.indexOf("<%os%>")) {
	    String os = list.substring(0, i);
	    vector.addElement(os);
	    list = list.substring(i + 6);
        }
	vector.addElement(list);
	osenum = vector.elements();
	return osenum;
    }

    /**
     * Walks the Hashtable keys, not toc_order, so the lines print in hash order; only entries with
     * data show their size and time.
     */
    public void list() throws IOException {
	Enumeration enumeration = toc.keys();
	while(enumeration.hasMoreElements()) {
	    String name = (String)enumeration.nextElement();
	    String type = (String)toc.get(name);
	    if(has_data(type)) {
                ZipEntry ze = get_zent(name);
		JS.println(type + " " + name + "\t" + ze.getSize() + "\t" + ze.getTime());
            } else {
		JS.println(type + " " + name);
            }
        }
    }
 
    byte[] unzip_file_bytes(ZipFile zip, String name)
        throws IOException
    {
	ZipEntry thisPart = zip.getEntry(name);
	if(thisPart == null)
	    throw new IOException("file not found in zip: " + name);
	// The buffer is sized by the entry's declared size, and the loop ends when it is full, because
	// a zero-length read returns 0, or when the stream ends.
	byte[] buff = new byte[(int)thisPart.getSize()];
	InputStream zin = zip.getInputStream(thisPart);
	int off = 0, bytesread = 0;
	while((bytesread = zin.read(buff, off, buff.length-off)) > 0)
	    off += bytesread;
	zin.close();
        return buff;
    }

    public String getMapUsage() {
	return Usage;
    }

    public static void main(String[] args) {
	try {
	    zunpack archive = new zunpack(args[0]);
	    archive.unpack();
	    archive.list();
	    archive.close();
	}
	catch(Exception exception) {
	    JS.println(exception);
	}
    }

    public Hashtable get_maps() {
	return maps;
    }

    String unzip_file(ZipFile zip, String name, boolean write, String dir)
        throws IOException
    {
	FileOutputStream out = null;
	if(write) {
	    File target = new File(dir + File.separator + name);
	    // Canonical paths are compared, so a name such as "../x" that resolves outside dir is
	    // rejected before any file is created.
	    if(!isInside(new File(dir + File.separator), target))
		throw new IOException("entry outside target directory: " + name);
	    out = new FileOutputStream(target);
	}

	ZipEntry thisPart = zip.getEntry(name);
	if(thisPart == null)
	    throw new IOException("file not found in zip: " + name);

	int size = (int)thisPart.getSize();
	byte[] buff = new byte[4096];
	int bytesread;
	InputStream zin = zip.getInputStream(thisPart);
	// Counts the declared size down, one read of up to 4096 bytes at a time; with write false the
	// data is only read through, which is how unzip_code handles F entries.
	while(size > 0) {
	    bytesread = zin.read(buff);
	    if(write)
		out.write(buff, 0, bytesread);
	    size -= bytesread;
	}
	if(write)
	    out.close();

        return dir;
    }

    private static boolean isInside(File base, File target) throws IOException {
	String b = base.getCanonicalPath();
	String t = target.getCanonicalPath();
	// The trailing separator stops a sibling such as "/a/bc" from counting as inside "/a/b".
	if(!b.endsWith(File.separator))
	    b += File.separator;
	return t.startsWith(b);
    }

    public Hashtable get_classes() {
	return classes;
    }

    public Hashtable get_files() {
	return files;
    }
    
    /**
     * True when the code is one of the letters in "MCF": "M" gives true and "E" gives false.
     */
    public boolean has_data(String type) {
	if(toc_data_codes.indexOf(type) == -1) {
	    return false;
        } else {
	    return true;
        }
    }
 
    public void unpack() throws IOException {
	unpack(false);
    }

    /**
     * In verify mode only entries with data are read; otherwise every toc entry goes to
     * unzip_code, in toc order.
     */
    public void unpack(boolean verify) throws IOException {
        //dump the zipfile into a vector
	Vector filenames = new Vector();
        Enumeration entries = zf.entries();
        while(entries.hasMoreElements()) {
            filenames.addElement(((ZipEntry)entries.nextElement()).getName()); 
        }

        filenames.removeElement("control/digest");
        filenames.removeElement("control/toc");
	Enumeration enumeration = toc_order.elements();
	while(enumeration.hasMoreElements()) {
	    String name = (String)enumeration.nextElement();
	    String type = (String)toc.get(name);
	    if(verify) {
		if(has_data(type))
		    unzip_verify(zf, name);
            } else {
		unzip_code(type, name);
            }
            filenames.removeElement(name);
        }
    }
    
    public Enumeration get_depends() {
        return depends.elements();
    }

    public String getMapOverview() {
        return Overview;
    }

    public InputStream get_inputstream(String name)
        throws IOException
    {  
        ZipEntry thisPart = zf.getEntry(name);
        // Callers must check for null, since a missing entry does not throw here.
        if(thisPart == null){ 
            // a missing entry is only logged; the caller gets null
            JSLog.log.println("No entry " + name + " in archive");
            return null;
        }
        
        return zf.getInputStream(thisPart);
    }

    private void unzip_code(String type, String name) throws IOException {
        if(maps == null) {
            maps = new Hashtable();
            classes = new Hashtable();
            files = new Hashtable();
            depends = new Vector();
        }
        if(type.equals("M")) {
	    byte[] b = unzip_file_bytes(zf, name);
            // Bytes that start with the four-character xor_magic marker lose those 4 bytes, and
            // each remaining byte is XORed with 26; a 10-byte entry gives 6 stored bytes.
            if (new String (b, 0, 4).equals (xor_magic)){
                byte[] decoded = new byte[b.length - 4];
                for(int i = 0; i  < decoded.length ; i++)
                    decoded[i] = (byte) (b[i+4] ^ xor_val);
                b = decoded;
            }    
	    maps.put(name, b);
        } else if(type.equals("C")) {
	    byte[] b = unzip_file_bytes(zf, name);
            JSLog.log.println("Class from Archive : " + name );
	    classes.put(name, b);
        } else if(type.equals("F")) {
            unzip_file(zf, name, false, null);
            files.put(name, archname);
        } else if(type.equals("D") || type.equals("I")) {
          depends.addElement(name);
        } else if (type.equals("G")){
            JS.setmapUUID(name);
        }
    }

    public String getMapDescription() {
	return Description;
    }

    public static final String toc_data_codes = "MCF";
    public static final String xor_magic      = "yy~.";
    public static final int xor_val           = 26;

}
