/*
 * Defines the base of a named tree node. Each entity holds child entities in a vector, an
 * attribute vector managed by subclasses through the abstract attribute methods, a parent link, an
 * interesting flag with its reason, and a return code. Create picks a concrete subclass by
 * operating-system name and builds it reflectively. Queries either scan the direct children
 * (GetEntity and the attribute filters) or walk down recursively, by slash-separated path or by
 * the interesting flag, collecting matches into a fresh Vector and returning its Enumeration. Name
 * matching ignores case.
 */
package com.valralia.api;

import java.util.Enumeration;
import java.util.Vector;

public abstract class MotiveEntity {

  /**
   * Attributes are stored by subclasses; this class only reports their count and hands out the
   * vector itself.
   */
  protected Vector attributes = null;
  /**
   * Direct children in insertion order; every traversal and lookup below reads this vector without
   * a null check, so the constructors must create it.
   */
  protected Vector entities   = null;

  /**
   * Upward link walked by GetParent(String); a null value ends that walk.
   */
  protected MotiveEntity parent = null;
  protected boolean isInteresting = false;
  protected boolean isExternalReference = false;
  protected String name = null;
  protected String reason = null;
  protected int retcode = 0;

  /**
   * Comparison modes for GetEntitiesCompare; ALL, like any value not listed, selects every entity
   * that has the attribute.
   */
  public static final int EQ = 0;
  public static final int NE = 1;
  public static final int LE = 2;
  public static final int LT = 3;
  public static final int GE = 4;
  public static final int GT = 5;
  public static final int ALL = -1;

  /**
   * Defaults to MotEntity and switches to UnixEntity when the OS name is Solaris, HPUX or AIX; the
   * chosen class needs a public no-argument constructor. Any load or instantiation failure prints
   * the class name and the error, then exits the JVM with status 1, so callers never get null
   * back.
   */
  public static MotiveEntity Create () {
    String cname = "com.valralia.api.MotEntity";
    MotiveEntity e = null;

    // determine machine type
    if (MapApi.osName.equals("Solaris") || MapApi.osName.equals("HPUX")
	|| MapApi.osName.equals("AIX"))
      cname = "com.valralia.api.unix.UnixEntity";

    try {
      Class c = Class.forName (cname);
      e = (MotiveEntity)c.newInstance();
    } catch (Exception exp) {
      System.out.println ("Could not create instance of " + cname);
      System.out.println (exp.toString());
      System.exit (1);
    }

    return e;
  }


  /**
   * Builds through Create() and then sets the name; a null name makes SetName throw
   * NullPointerException from the String copy constructor.
   */
  public static MotiveEntity Create (String name) {
    MotiveEntity e = Create();
    e.SetName (name);
    return e;
  }

  public abstract void log (MetaFrame f);

  public abstract void Print ();

  public MotiveEntity() {
    attributes = new Vector();
    entities = new Vector();
    isInteresting = false;
    name = null;
    reason = null;
    isExternalReference = false;
  }

  public MotiveEntity (String name) {
    attributes = new Vector();
    entities = new Vector();
    isInteresting = false;
    this.name = new String (name);
    reason = null;
    isExternalReference = false;
  }

  public void SetName (String name) {
    this.name = new String (name);
  }

  public String GetName () {
    return name;
  }
  
  public MotiveEntity GetParent () {
    return parent;
  }

  // nearest ancestor whose name matches, ignoring case
  public MotiveEntity GetParent (String parentName) {
    // Starts at the parent, not at this entity, and returns null when no ancestor matches; a null
    // parentName throws NullPointerException once an ancestor exists.
    MotiveEntity p = parent;
    while (p != null) {
      if (parentName.equalsIgnoreCase (p.name) == true)
        break;
      p = p.parent;
    }
    return p;
  }

  public abstract String GetAttribute (String name);
  public abstract void AddAttribute (String attrs, Object v);
  public abstract void AddAttributes (MotiveEntity e);
  public abstract boolean DeleteAttribute (String attrname);

  public void SetReturnCode(int code) {
    retcode = code;
  }
  
  public int GetReturnCode() {
    return retcode;
  }

  public void SetInteresting (String reason) {
    this.reason = new String (reason);
    isInteresting = true;
  }
  
  /**
   * With recursive true, clears the flag and reason on every interesting descendant at any depth,
   * found through GetInterestingEntities; descendants that are not flagged are already clear.
   */
  public void SetUnInteresting (boolean recursive) {
    reason = null;
    isInteresting = false;

    if (recursive == true) {
      Enumeration i = GetInterestingEntities();
      while (i.hasMoreElements() == true) {
	MotiveEntity e = (MotiveEntity) i.nextElement();
	e.reason = null;
	e.isInteresting = false;
      }
    }
  }

  public boolean IsInteresting() {
    return isInteresting;
  }

  public void AddEntity (MotiveEntity e) {
    entities.addElement (e);
  }

  /**
   * Returns null when the attribute is absent; a present but non-numeric value such as "12a"
   * throws NumberFormatException from the Integer constructor.
   */
  public Integer AttributeToInt (String name) {
    String str = GetAttribute (name);
    Integer i = null;
    if (str == null)
      return i;
    i = new Integer (str.toString());
    return i;
  }

  public int GetNumAttributes() {
    return attributes.size();
  }

  /**
   * Returns the live vector, so changes made by the caller alter this entity.
   */
  public Vector GetAttributes() {
    return attributes;
  }

  // should not have to call with preceding /
  static void traverseEntity (String tree, MotiveEntity e, String path,
			      Vector vec) {    
    // set the path to walk
    for (Enumeration i = e.entities.elements(); i.hasMoreElements() == true;) {
      // Each child's path is the parent prefix plus its name, compared with tree ignoring case.
      // For tree "a/b", child "a" gives "a" and does not match, so its children are visited with
      // prefix "a/"; child "b" there gives "a/b" and is added. The children of a matched entity
      // are not visited.
      MotiveEntity child = (MotiveEntity) i.nextElement();
      String childPath = path + child.name;

      // check for match, if so add
      if (tree.equalsIgnoreCase(childPath) == true) {
	vec.addElement(child);
      }
      else {
	// drill down
	traverseEntity (tree, child, childPath+"/", vec);
      }
    }
    return;
  }

  // same as object path to get up to the top level
  public Enumeration GetEntities (String objpath) {
    Vector e1 = new Vector();
    // The empty starting prefix makes objpath relative to this entity's children, so "x" names a
    // direct child of this entity.
    traverseEntity (objpath, this, "", e1);
    return e1.elements();
  }

  public Enumeration GetEntities() {
    return entities.elements();
  }

  /**
   * Depth-first and pre-order: each child is checked before its own children, and recursion
   * continues below interesting children too, so nested interesting entities all appear, parents
   * first.
   */
  static void traverseEntity (MotiveEntity e, Vector vec) {
    for (Enumeration i = e.entities.elements(); i.hasMoreElements() == true;) {
      MotiveEntity child = (MotiveEntity) i.nextElement();
      if (child.isInteresting == true)
        vec.addElement(child);
      traverseEntity (child, vec);
    }

    return;
  }

  public Enumeration GetInterestingEntities() {
    Vector vec = new Vector();
    traverseEntity (this, vec);
    return vec.elements();
  }

  /**
   * Only direct children are tested; an entity lacking the attribute is skipped, and values match
   * ignoring case.
   */
  public Enumeration GetEntitiesWith (String attrname, String attrvalue) {
    Vector vec = new Vector();
    Enumeration i = GetEntities();
    while (i.hasMoreElements() == true) {
      MotiveEntity mot = (MotiveEntity) i.nextElement();
      String attrval = mot.GetAttribute(attrname);
      if (attrval != null && attrval.equalsIgnoreCase(attrvalue) == true)
	vec.addElement(mot);
    }
    return vec.elements();
  }

  // adds path to the above example
  public Enumeration GetEntitiesWith (String objpath, String attrname, 
				      String attrval) {
    Vector vec = new Vector();
    // Candidates come from the path lookup, so only entities at objpath are filtered.
    Enumeration i = GetEntities(objpath);
    while (i.hasMoreElements() == true) {
      MotiveEntity mot = (MotiveEntity) i.nextElement();
      String attr = mot.GetAttribute(attrname);
      if (attr != null && attr.equalsIgnoreCase(attrval) == true)
	vec.addElement(mot);
    }
    return vec.elements();
  }

  /**
   * Returns the first direct child in insertion order whose attribute equals attrvalue ignoring
   * case, or null when none does.
   */
  public MotiveEntity GetFirstEntityWith (String attrname, String attrvalue) {
    Vector vec = new Vector();
    Enumeration i = GetEntities();
    while (i.hasMoreElements() == true) {
      MotiveEntity mot = (MotiveEntity) i.nextElement();
      String attrval = mot.GetAttribute(attrname);
      if (attrval != null && attrval.equalsIgnoreCase(attrvalue) == true)
        return mot;
    }
    return null;
  }

  public Enumeration GetEntitiesLike (String attrname, String attrvalue) {
    Vector vec = new Vector();
    Enumeration i = GetEntities();
    while (i.hasMoreElements() == true) {
      MotiveEntity mot = (MotiveEntity) i.nextElement();
      String attrval = mot.GetAttribute(attrname);
      // The substring test is case-sensitive, unlike the equality filters; an empty attrvalue
      // matches every child that has the attribute.
      if (attrval != null && attrval.indexOf(attrvalue) != -1)
	vec.addElement(mot);
    }
    return vec.elements();
  }

  // adds path to the above example
  public Enumeration GetEntitiesLike (String objpath, String attrname,
				      String attrval) {
    Vector vec = new Vector();
    Enumeration i = GetEntities(objpath);
    while (i.hasMoreElements() == true) {
      MotiveEntity mot = (MotiveEntity) i.nextElement();
      String attr = mot.GetAttribute(attrname);
      if (attr != null && attr.indexOf(attrval) != -1)
        vec.addElement(mot);
    }
    return vec.elements();
  }

  // checks for top level entity with a name equal to the
  // that given during the query
  public MotiveEntity GetEntity (String name) {
    // Only direct children are searched; when names repeat ignoring case, the first one added
    // wins.
    for (Enumeration i = entities.elements(); i.hasMoreElements() == true;) {
      MotiveEntity e = (MotiveEntity) i.nextElement();
      if (name.equalsIgnoreCase(e.name) == true) 
        return e;
    }
    return null;
  }

  public Enumeration GetEntitiesCompare (String name, String attrval, int how) {
    Vector vec = new Vector();
    Enumeration i = GetEntities();
    while (i.hasMoreElements() == true) {
      MotiveEntity mot = (MotiveEntity) i.nextElement();
      String attr = mot.GetAttribute(name);
      if (attr != null) {
	// The comparison is lexicographic on lowercased strings, not numeric: for attribute "10"
	// against "9" with LT, '1' sorts before '9', so c < 0 and the entity is added.
	int c = attr.toLowerCase().compareTo (attrval.toLowerCase());

	switch (how) {
	  case EQ: if (c == 0) vec.addElement (mot); break;
	  case NE: if (c != 0) vec.addElement (mot); break;
	  case LE: if (c <= 0) vec.addElement (mot); break;
	  case LT: if (c < 0)  vec.addElement (mot); break;
	  case GE: if (c >= 0) vec.addElement (mot); break;
	  case GT: if (c > 0)  vec.addElement (mot); break;
	  default: vec.addElement (mot); break;
	}
      }
    }
    return vec.elements();
  }

  /**
   * Returns a copy with characters replaced: <, & and > become -, while !, space, parentheses, /
   * and ~ become _. A leading digit gets a _ prefix and a trailing ] gets a trailing space. For "1
   * a/b]" the replacements give "1_a_b]", then "_1_a_b]", then "_1_a_b] ". An empty string comes
   * back unchanged.
   */
  public static String changeInvalidChars (String n) {
    if (n == null)
      return null;
    n = new String(n).replace('<', '-');
    n = n.replace('&', '-');
    n = n.replace('>', '-');
    n = n.replace('!', '_');
    n = n.replace('<', '-');
    n = n.replace('&', '-');
    n = n.replace('>', '-');
    n = n.replace('!', '_');
    n = n.replace(' ', '_');
    n = n.replace('(', '_');
    n = n.replace(')', '_');
    n = n.replace('/', '_');
    n = n.replace('~', '_');
    if (n.length() > 0 && Character.isDigit(n.charAt(0)) == true)
      n = "_" + n;
    if (n.length() > 0 && n.charAt(n.length()-1) == ']')
      n = n + " ";
    return n;
  }

  public int GetNumEntities() {
    return entities.size();
  }

  /**
   * Removes only the first direct child whose name matches ignoring case; returns false when none
   * matches.
   */
  public boolean DeleteEntity (String name) {
    for (Enumeration i = entities.elements(); i.hasMoreElements() == true;) {
      MotiveEntity e = (MotiveEntity) i.nextElement();
      if (name.equalsIgnoreCase(e.GetName()) == true) 
        return entities.removeElement (e);
    }
    return false;
  }

  public void DeleteEntities () {
    // Drops all children but leaves the attributes, flags and parent untouched.
    entities.removeAllElements();
  }
}
