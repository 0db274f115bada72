/*
 * Wraps an identifier name with an optional integer index, shown by toString as e.g. Ident'x[3]'.
 */
package com.valralia.JSInterp;

public class Ident {
  String name;
  int index;
  boolean has_index;

  public String toString() {
    if(has_index)
      return("Ident'"+name+"["+index+"]'");
    else
      return("Ident'"+name+"'");
  }

  public Ident(String s) {
    name = s;
    has_index = false;
  }

  public void setIndex(int i) {
    has_index = true;
    index = i;
  }

  public static Ident castTo(Object o) throws InterpException {
    try {
      return (Ident) o;
    } catch(ClassCastException e) {
      // A null argument casts without error and returns null, so this catch is reached only for a
      // non-null object of another type.
      throw new InterpException("Expected identifier.  Got \""+o.getClass()+"\"");
    }
  }
}
