/*
 * Builds a tree of depot entries keyed by dotted names, where "A.B.C" is child "C" of "A.B" under
 * top-level "A", and writes the tree as indented text or as nested XMLEntity elements. The root
 * constructor stores itself in the static root field, and addChild hangs missing intermediate
 * parents there. A root must therefore exist before entries are added, and each new root replaces
 * the old one for every later insertion.
 */
package com.valralia.api.unix;

import com.valralia.api.XMLEntity;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

class SwdepotEntry
{
  // Package entry
  //------------------------------------------------------------------------------
  boolean isRoot = false;
  String  xmlName;
  String  name;
  String  version   = "";
  String  install_date = "";
  String  install_source = "";
  String  title     = "";
  long    size      = 0;
  Hashtable kids    = null;
  /**
   * Shared by all instances, so only one tree can be under construction at a time.
   */
  static SwdepotEntry root;

  // Construction
  //------------------------------------------------------------------------------
  SwdepotEntry (String xmlName)
  {
    this.xmlName = xmlName;
    isRoot = true;
    root = this;
  }

  SwdepotEntry (String xmlName, String name, long size)
  {
    this.xmlName = xmlName;
    this.name = name;
    this.size = size;
  }

  /**
   * Expected columns are name, size, version, install date, install source and then the rest of
   * the line as title. If the name or size fails to parse, the line is printed to stderr and the
   * defaults stay in place (name may remain null). If a later field is missing, the fields already
   * read are kept and the rest stay "".
   */
  SwdepotEntry (String xmlName, String line)
  {
    this.xmlName = xmlName;
    StringTokenizer tok = new StringTokenizer (line, " \t");
    try
    {
      name = tok.nextToken ();
      size = Long.valueOf (tok.nextToken()).longValue();
      try
      {
        version = tok.nextToken ();
        install_date = tok.nextToken ();
        install_source = tok.nextToken ();
        title = tok.nextToken ("\n").trim ();
      }
      catch (Exception e)
      {
      }
    }
    catch (Exception e)
    {
      System.err.println ("line failed to parse: " + line);
      System.err.println (e);
    }
  }

  /**
   * Returns the last dotted segment: "A.B.C" gives "C", and a name without a dot is returned
   * whole.
   */
  String getName ()
  {
    if (name == null)
      return null;
    int pos;
    if ((pos = name.lastIndexOf ('.')) < 0)
      return name;
    else
      return name.substring (pos + 1);
  }

  /**
   * Returns everything before the last dot: "A.B.C" gives "A.B", and a name without a dot has no
   * parent (null).
   */
  String getParent ()
  {
    int pos;

    if (name == null)
      return null;
    if ((pos = name.lastIndexOf ('.')) < 0)
      return null;
    else
      return name.substring (0, pos);
  }

  void addChild (SwdepotEntry newChild)
  {
    if (kids == null)
      kids = new Hashtable ();

    // Adding "A.B.C" to an empty root works like this: the lookup of "A.B" fails, so a size-0
    // placeholder "A.B" is added to root; that in turn creates placeholder "A" as a top-level
    // child, "A.B" becomes A's child, and finally "C" goes under "A.B". A duplicate last segment
    // replaces the earlier entry in the Hashtable.
    String parent = newChild.getParent ();
    if (parent == null)
    {
      if (isRoot)
        kids.put (newChild.getName(), newChild);
      else
        System.out.println ("Error inserting top-level child to non-root");
      return;
    }
    if (parent.equals (name))
    {
      kids.put (newChild.getName(), newChild);
      return;
    }
    // getChild follows the dotted path down from the root; an entry without kids finds nothing.
    SwdepotEntry child = getChild (parent);
    if (child != null)
      child.addChild (newChild);
    else
    {
      // Placeholders take this entry's xmlName and default fields, and they are later rendered
      // like parsed entries.
      SwdepotEntry entry = new SwdepotEntry (xmlName, parent, 0);
      root.addChild (entry);
      entry.addChild (newChild);
    }
  }

  SwdepotEntry getChild (String name)
  {
    int pos;
    // "A.B" looks up kid "A" and recurses with "B". Any missing segment, or an entry with no kids,
    // yields null.
    if ((pos = name.indexOf ('.')) != -1)
    {
      String childName = name.substring (0, pos);
      if (kids != null)
      {
        SwdepotEntry child = (SwdepotEntry) kids.get (childName);
        if (child != null)
        {
          String grandChild = name.substring (pos+1);
          return child.getChild (grandChild);
        }
        else
          return null;
      }
      else
        return null;
    }
    else
      return (kids == null) ? null : (SwdepotEntry) kids.get (name);
  }

  /**
   * The root prints no line of its own. Children are indented two more spaces per level and
   * printed in Hashtable order, which is not sorted, unlike render.
   */
  void print (String indent, PrintStream out)
  {
    if (!isRoot)
    {
      out.print (indent);
      out.print (name);
      out.print ("\t");
      if (version != null)
        out.print (version);
      else
        out.print ("");
      out.print ("\t");
      if (title != null)
        out.print (title);
      else
        out.print ("");
      out.print ("\n");
    }
    if (kids != null)
    {
      indent = indent + "  ";
      Enumeration e = kids.elements ();
      while (e.hasMoreElements())
      {
        SwdepotEntry child = (SwdepotEntry) e.nextElement ();
        child.print (indent, out);
      }
    }
  }

  /**
   * The root adds no element of its own, so its children attach directly to the given xml. Every
   * other entry nests its children under its own element, visiting them in sorted name order.
   */
  void render (XMLEntity xml)
  {
    XMLEntity xmlSelf = null;
    if (!isRoot)
    {
      xmlSelf = new XMLEntity (xmlName);
      xml.AddEntity (xmlSelf);
      xmlSelf.AddAttribute ("name", getName ());
      xmlSelf.AddAttribute ("version", version);
      xmlSelf.AddAttribute ("size", Long.toString (size));
      xmlSelf.AddAttribute ("description", title);
      xmlSelf.AddAttribute ("install time", install_date);
      xmlSelf.AddAttribute ("media URL", install_source);
    }
    if (kids != null)
    {
      SortedStrings e = new SortedStrings (kids.keys ());
      while (e.hasMoreElements())
      {
        String name = (String) e.nextElement ();
        SwdepotEntry child = (SwdepotEntry) kids.get (name);
        if (!isRoot)
          child.render (xmlSelf);
        else
          child.render (xml);
      }
    }
  }
}
