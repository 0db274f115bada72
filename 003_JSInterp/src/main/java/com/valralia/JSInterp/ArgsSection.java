package com.valralia.JSInterp;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds "name=value" strings in insertion order. Lookups scan the entries linearly and return the
 * first match.
 */
public class ArgsSection {
  String name;
  Vector entries;
  int nentries;
  int max_entries;

  //
  // Finds the specified value and returns a reference to it.
  //
  public String find_val(String str) {
    String s2;
    String s3;
    Enumeration e = entries.elements();
    
    while (e.hasMoreElements()) {
      s2 = (String) e.nextElement();
      // The key is matched with "=" appended, so key "ab" does not match an entry "abc=1".
      s3 = str+"=";
      if(s2.startsWith(s3))
        return s2;
    }
    return null;
  }
  //
  // Returns a copy of the named value.
  //
  public String get_val(String str) {
    String s1;

    s1 = find_val(str);
    if (s1 != null)
      return s1.substring(s1.indexOf("=") + 1);
    return null;
  }

  public ArgsSection(String str) {
    name = new String(str);
    entries = new Vector();
  }

  public void set_val(String str, String str1) {
    remove_val(str);
    entries.addElement(str+"="+str1);
  }

  public String get_name() {
    return this.name;
  }

  public Enumeration get_entries() {
    return entries.elements();

  }

  public void set_entries(Vector v1) {
    entries = v1;
  }

  public boolean remove_val(String str) {
    String s1;

    s1 = find_val(str);
    if (s1 != null) {
      entries.removeElement(s1);
      return true;
    }
    return false;
  }

  public String find_entry(String s1) {
    Enumeration e = entries.elements();
    String s2;

    while (e.hasMoreElements()) {
      s2 = (String) e.nextElement();
      // The whole entry is compared ignoring case, unlike the case-sensitive key match in
      // find_val.
      if(s2.equalsIgnoreCase(s1))
        return s2;
    } 
    return null;
  }

  public String get_entry(int nth) {
    // Only the upper bound is checked here. A negative index reaches Vector, which throws.
    if (nth >= entries.size())
      return null;
    return (String)entries.elementAt(nth);
  }

  public boolean remove_entry(String s1) {
    String s2 = find_entry(s1);
    if (s2 != null) {
      entries.removeElement(s2);
      return true;
    }
    return false;
  }

  public void add_entry(String s1) {
    entries.addElement(s1);
  }
}
