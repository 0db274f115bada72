package com.valralia.JSInterp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The class loader of JDK 1.2 and later: JDKClassLoader fed with the classes of each map archive
 * (C entries, named "pkg.Name.class") as it is loaded. The glue class is defined here from its own
 * class file, so the classes it starts are looked up through this loader.
 */
public class JDK12ClassLoader extends JDKClassLoader implements IMapArchiveLoader
{
  public JDK12ClassLoader(Class glue) throws IOException
  {
    super(glue.getName());
    String file = glue.getName().replace('.', '/') + ".class";
    InputStream is = glue.getClassLoader().getResourceAsStream(file);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    // Copies the whole class file; the loop ends when read returns -1 or 0.
    while ((n = is.read(buf)) > 0)
      bytes.write(buf, 0, n);
    is.close();
    // Stored under the name plus ".class", the key loadClass looks raw bytes up by.
    add_raw_class(glue.getName() + ".class", bytes.toByteArray());
  }

  public void addArchive(zunpack u)
  {
    Hashtable classes = u.get_classes();
    for (Enumeration e = classes.keys(); e.hasMoreElements();)
    {
      String name = (String)e.nextElement();
      // Archive keys use '/' separators, and turning them into '.' gives the "pkg.Name.class" form
      // that loadClass expects.
      add_raw_class(name.replace('/', '.'), (byte[])classes.get(name));
    }
  }
}
