package com.valralia.JSInterp;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

public class JDKClassLoader extends ClassLoader {
  private Hashtable classes = new Hashtable();
  private Hashtable raw_classes = new Hashtable();
  private String glue_class;
  sm mot_sm;

  public void add_raw_class(String s, byte abyte0[]) {
    raw_classes.put(s, abyte0);
  }

  public JDKClassLoader(String glue) {
    super();
    glue_class = glue;
  }

  private Class makeClass(String s, byte abyte0[], boolean trusted, boolean flag)
    throws ClassFormatError {
    Class class1 = null;
    class1 = defineClass(s, abyte0, 0, abyte0.length);

    if (class1 == null)
      throw new ClassFormatError(s);
    if (flag)
      resolveClass(class1);  // resolve the class
    // For an untrusted class, each declared native method triggers checkNativeClass.
    if (!trusted) {           // check the class
      Method[] m;
      try {     // the glue, defined by this loader, reads them
        m = (Method[]) loadClass(glue_class).getMethod("declared_methods", new Class[] { Class.class })
          .invoke(null, new Object[] { class1 });
      } catch (Exception e) {
        throw new SecurityException("Could not read the methods of " + s + ": " + e);
      }
      for (int i = 0; i < m.length; i++) 
         if (Modifier.isNative(m[i].getModifiers()))
            mot_sm.checkNativeClass(s);
    }
    return class1;
  }

  public Class loadClass(String s) throws ClassNotFoundException {
    return loadClass(s, true);
  }

  public synchronized Class loadClass(String s, boolean flag)
    throws ClassNotFoundException {

    // Classes this loader has already defined are returned from the cache first.
    Class class1 = (Class) classes.get(s);

    if (class1 != null) {
       return class1;
    }
    // See if class is a system class
    if(!s.equals(glue_class)) {   
      class1 = null;
      try {
        class1 = super.findSystemClass(s);
      } catch (ClassNotFoundException e) {
      }
      if(class1 != null)
        return class1;
    }

    // Raw bytes are stored under the class name plus ".class".
    byte abyte0[] = (byte[]) raw_classes.get(s + ".class");
    if (abyte0 == null) {
      throw new ClassNotFoundException(s);
    }
    boolean  trusted; 
    mot_sm = (System.getSecurityManager() instanceof sm) ? (sm)System.getSecurityManager() : null;
    // With no security manager, or for the glue class, the class counts as trusted and its native
    // methods are not checked.
    if(mot_sm != null && !s.equals(glue_class)) {
      mot_sm.checkNonSystemClass(s);
      trusted = mot_sm.get_is_native_classes();
    } else
      trusted = true;
    class1 = makeClass(s, abyte0, trusted, flag);
    classes.put(s, class1);
    return class1;
  }
}
