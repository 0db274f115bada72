package com.valralia.JSInterp;

import java.util.Vector;

/**
 * The script array, created by "new Array()" and used for JS.argv.
 * It grows on set (filling the gap with null), holds null, and keeps its size in the public field
 * length that scripts read as a.length.
 */
public class Array
{
  private Vector elements = new Vector();

  /**
   * The highest index set plus one.
   */
  public int length = 0;

  public Array()
  {
  }

  public void set(int index, Object value)
  {
    // Setting index 5 on an empty array pads indexes 0 to 4 with null and makes length 6.
    if (index >= elements.size())
      elements.setSize(index + 1);
    elements.setElementAt(value, index);
    // length follows the Vector's size and never shrinks.
    length = elements.size();
  }

  /**
   * Returns null beyond the length.
   */
  public Object get(int index)
  {
    // A negative index is not caught here and reaches Vector, which throws.
    if (index >= elements.size())
      return null;
    return elements.elementAt(index);
  }

  /**
   * One line per element, through JS.println.
   */
  public void print()
  {
    for (int i = 0; i < elements.size(); i++)
      JS.println("[" + i + "] " + elements.elementAt(i));
  }
}
