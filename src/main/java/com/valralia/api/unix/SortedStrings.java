/*
 * Drains an Enumeration of Strings into a Vector when it is constructed, then sorts the Vector in
 * ascending String.compareTo order with an in-place exchange sort. It returns the sorted elements
 * through the Enumeration interface. SwdepotEntry.render uses it to visit child names in order.
 */
package com.valralia.api.unix;

import java.util.Enumeration;
import java.util.Vector;

class SortedStrings implements Enumeration
{
  //-------------------------------------------------------
  // SortedStrings class enumerates sorted elements returned (as Strings) by an enumeration
  //-------------------------------------------------------
  Enumeration e;
  int i = 0;
  Vector keys;

  //-------------------------------------------------------
  SortedStrings (Enumeration e)
  {
    this.e = e;
    keys = new Vector ();
    // The source enumeration is fully consumed here, and any element that is not a String throws
    // ClassCastException.
    while (e.hasMoreElements())
    {
      String key = (String) e.nextElement();
      keys.addElement (key);
    }
    int count = keys.size();
    // Each pass i swaps in the smallest remaining string at position i, which takes n(n-1)/2
    // comparisons for n keys.
    for (int i=0; i<count; i++)
    {
      for (int j=i+1; j<count; j++)
      {
        String str1 = (String) keys.elementAt (i);
        String str2 = (String) keys.elementAt (j);
        if (str1.compareTo(str2) > 0)
        {
          keys.setElementAt (str1, j);
          keys.setElementAt (str2, i);
        }
      }
    }
  }
  //-------------------------------------------------------
  public boolean hasMoreElements ()
  {
    if (i < keys.size())
      return true;
    else
      return false;
  }
  //-------------------------------------------------------
  public Object nextElement ()
  {
    // Calling this past the end throws ArrayIndexOutOfBoundsException from Vector.elementAt;
    // hasMoreElements guards against that.
    return keys.elementAt(i++);
  }
  //-------------------------------------------------------
}
