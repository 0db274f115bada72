/*
 * Defines classes from bytes registered in memory and caches each class it defines. Except for the
 * glue class, names resolve to system classes first. When the installed security manager is an sm,
 * a non-glue class first passes mot_sm.checkNonSystemClass. If get_is_native_classes is false, its
 * declared methods are then read through the glue class, and any native method is reported to
 * mot_sm.checkNativeClass.
 */
package com.valralia.JSInterp;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

public class JDKClassLoader extends ClassLoader {
  private Hashtable classes = new Hashtable();
  private Hashtable raw_classes = new Hashtable();
  private String glue_class;
  sm mot_sm;

  public void add_raw_class(String name, byte data[]) {
    // The lookup in loadClass appends ".class", so name must carry that suffix.
    raw_classes.put(name, data);
  }

  public JDKClassLoader(String glue) {
    super();
    glue_class = glue;
  }

  private Class makeClass(String name, byte data[], boolean trusted, boolean resolve)
    throws ClassFormatError {
    Class cls = null;
    cls = defineClass(name, data, 0, data.length);

    if (cls == null)
      throw new ClassFormatError(name);
    if (resolve)
      resolveClass(cls);  // resolve the class
    // trusted is false only when mot_sm was non-null in loadClass, so mot_sm is set here.
    if (!trusted) {           // check the class
      Method[] m;
      try {     // the glue, defined by this loader, reads them
        // The glue class is itself loaded through this loader, from its raw bytes.
        m = (Method[]) loadClass(glue_class).getMethod("declared_methods", new Class[] { Class.class })
          .invoke(null, new Object[] { cls });
      } catch (Exception e) {
        throw new SecurityException("Could not read the methods of " + name + ": " + e);
      }
      for (int i = 0; i < m.length; i++) 
         if (Modifier.isNative(m[i].getModifiers()))
            mot_sm.checkNativeClass(name);
    }
    return cls;
  }

  public Class loadClass(String name) throws ClassNotFoundException {
    return loadClass(name, true);
  }

  public synchronized Class loadClass(String name, boolean resolve)
    throws ClassNotFoundException {

    // Only classes this loader defined are cached; system classes are looked up again each time.
    Class cls = (Class) classes.get(name);

    if (cls != null) {
       return cls;
    }
    // See if class is a system class
    if(!name.equals(glue_class)) {   
      cls = null;
      try {
        cls = super.findSystemClass(name);
      } catch (ClassNotFoundException e) {
      }
      if(cls != null)
        return cls;
    }

    byte data[] = (byte[]) raw_classes.get(name + ".class");
    if (data == null) {
      throw new ClassNotFoundException(name);
    }
    boolean  trusted; 
    mot_sm = (System.getSecurityManager() instanceof sm) ? (sm)System.getSecurityManager() : null;
    if(mot_sm != null && !name.equals(glue_class)) {
      mot_sm.checkNonSystemClass(name);
      trusted = mot_sm.get_is_native_classes();
    } else
      trusted = true;
    cls = makeClass(name, data, trusted, resolve);
    classes.put(name, cls);
    return cls;
  }
}
