/*
 * Static debugging helpers that print interpreter and class information to standard output. cdump
 * lists a class's superclass, interfaces and declared members through reflection. fns lists the
 * function table. vars walks the frame chain outward from SimpleNode.vf_top and prints each
 * variable with its runtime class.
 */
package com.valralia.JSInterp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

public class interp
{
  public static void cdump(String className) {

    // A class that SimpleNode.chkClass cannot find is reported, and nothing else is printed.
    Class cls = SimpleNode.chkClass(className);
    if (cls == null) {
      System.out.println(className + ": class not found");
      return;
    }
    System.out.println(className + " = " + cls);
    Class scls = cls.getSuperclass();

    System.out.println("Superclass: " + scls);
    System.out.println("Interfaces:");
    Class [] intf = cls.getInterfaces();
    int tor = intf.length;
    for (int i=0;i<tor;++i) {
      System.out.println("    " + intf[i]);
    }

    System.out.println("Constructors:");
    java.lang.reflect.Constructor [] cons =
      cls.getDeclaredConstructors();
    tor = cons.length;
    for (int i=0;i<tor;++i) {
      System.out.println("    " + cons[i]);
    }

    System.out.println("Fields:");
    java.lang.reflect.Field [] fields =
      cls.getDeclaredFields();
    tor = fields.length;
    for (int i=0;i<tor;++i) {
      System.out.println("    " + fields[i]);
    }

    System.out.println("Methods:");
    java.lang.reflect.Method [] meths =
      cls.getDeclaredMethods();
    tor = meths.length;
    for (int i=0;i<tor;++i) {
      System.out.println("    " + meths[i]);
    }
  }

  /**
   * Opens without append, so an existing file is truncated.
   */
  public static PrintWriter openPrintWriter(String name)
    throws IOException
  {
    return new PrintWriter(new FileOutputStream(name));
  }

  public static void fns() {
    Enumeration k = SimpleNode.fntab.keys();
    while (k.hasMoreElements()) {
      String s = (String) k.nextElement();
      FunctionSym fs = (FunctionSym) SimpleNode.fntab.get(s);
      System.out.print("function " + s + "(");
      // Each argument is followed by a comma, so a two-argument function prints as f(a, b, ).
      for (int i=0; i<fs.args.length; ++i) {
        System.out.print(fs.args[i] + ", ");
      }
      System.out.println(")");
    }
  }

  public static void vars() {
    VarFrame s;
    for (s = SimpleNode.vf_top; s != null; s = s.vf_next) {
      Enumeration k = s.symtab.keys();
      while (k.hasMoreElements()) {
        String k2 = (String) k.nextElement();
        Object o = s.symtab.get(k2);
        // A Hashtable holds no null values, so getClass always has an object to work on.
        System.out.println(k2 + "\t" + o.getClass() + "\t" + o);
      }
    }
  }

  public static void prt(String x) {
    System.out.println(x);
  }
}
