/*
 * Holds a named section of string entries, mostly in "key=value" form, kept in insertion order in
 * one Vector. find_val locates an entry by key prefix, and get_val, set_val and remove_val build
 * on it. find_entry, get_entry, remove_entry and add_entry treat entries as whole strings.
 */
package com.valralia.JSInterp;

import java.util.Enumeration;
import java.util.Vector;

public class ArgsSection {
  String name;
  Vector entries;
  int nentries;
  int max_entries;

  //
  // Finds the specified value and returns a reference to it.
  //
  public String find_val(String key) {
    String entry;
    String prefix;
    Enumeration e = entries.elements();
    
    while (e.hasMoreElements()) {
      entry = (String) e.nextElement();
      // The "=" is part of the prefix, so key "ab" does not match "abc=1"; the match is
      // case-sensitive and the first hit wins.
      prefix = key+"=";
      if(entry.startsWith(prefix))
        return entry;
    }
    return null;
  }
  //
  // Returns a copy of the named value.
  //
  public String get_val(String key) {
    String entry;

    entry = find_val(key);
    if (entry != null)
      return entry.substring(entry.indexOf("=") + 1);
    return null;
  }

  public ArgsSection(String sectionName) {
    name = new String(sectionName);
    entries = new Vector();
  }

  public void set_val(String key, String value) {
    // Removes at most one earlier entry, then appends, so an updated key moves to the end of the
    // order.
    remove_val(key);
    entries.addElement(key+"="+value);
  }

  public String get_name() {
    return this.name;
  }

  public Enumeration get_entries() {
    return entries.elements();

  }

  public void set_entries(Vector list) {
    // Stores the given Vector itself, so later changes through either reference affect this
    // section.
    entries = list;
  }

  public boolean remove_val(String key) {
    String entry;

    entry = find_val(key);
    if (entry != null) {
      entries.removeElement(entry);
      return true;
    }
    return false;
  }

  public String find_entry(String entry) {
    Enumeration e = entries.elements();
    String candidate;

    while (e.hasMoreElements()) {
      candidate = (String) e.nextElement();
      // Unlike find_val, compares the whole entry and ignores case.
      if(candidate.equalsIgnoreCase(entry))
        return candidate;
    } 
    return null;
  }

  public String get_entry(int nth) {
    // A negative nth passes this check, and elementAt then throws.
    if (nth >= entries.size())
      return null;
    return (String)entries.elementAt(nth);
  }

  public boolean remove_entry(String entry) {
    String found = find_entry(entry);
    if (found != null) {
      entries.removeElement(found);
      return true;
    }
    return false;
  }

  public void add_entry(String entry) {
    entries.addElement(entry);
  }
}
