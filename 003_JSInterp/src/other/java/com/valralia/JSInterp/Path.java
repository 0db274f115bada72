package com.valralia.JSInterp;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.StringTokenizer;

/**
 * Manipulate paths as n javascript security policy. Supports
 * canWrite, canDelete  and general pathname spec manipulation
 * @nodoc
 */

class Path {
  String path = "";
  String slashedPath = "";
  String lowerPath = "";
  String lowerSlashedPath = "";
  boolean ignoreCase = false;
  boolean ignoreSlash = false;
  
  public String toString() {
    return path;
  }

  /**
   * Constructs a Path object
   * @param p Path name
   * @param ic True to ignore case when comparing.
   * @param is True to ignore pathsep differences when comparing.
   */

  Path(String p, boolean ic, boolean is) {
    // A null path leaves all four forms as "", so every isSubdir check succeeds at the prefix
    // test.
    if (p != null) {
      path = p;
      slashedPath = p.replace('\\', '/');
      lowerPath = path.toLowerCase();
      lowerSlashedPath = slashedPath.toLowerCase();
    }
    ignoreCase = ic;
    ignoreSlash = is;
  }

  /**
   * True when path lies within tmp, log or wwwroot under this path, each joined with the platform
   * separator.
   */
  boolean canWrite(String path) {
    String[] dirs = { "tmp", "log", "wwwroot" };
    for (int i = 0; i < dirs.length; i++) {
      String writeable =
        this.path + java.io.File.separator + dirs[i];
      if (new Path(writeable, ignoreCase, ignoreSlash).isSubdir(path))
        return true;
    } return false;
  }

  /**
   * Same as canWrite, but wwwroot is left out.
   */
  boolean canDelete(String path) {
    String[] dirs = { "tmp", "log" };
    for (int i = 0; i < dirs.length; i++) {
      String deleteable =
        this.path + java.io.File.separator + dirs[i];
      if (new Path(deleteable, ignoreCase, ignoreSlash).isSubdir(path))
        return true;
    } return false;
  }

  /**
   * Test driver. Each line gives ignoreCase, ignoreSlash, base and dir; a fifth token is read but
   * not used.
   */
  public static void main (String [] sav) throws Exception {
    FileReader fnp = new FileReader(sav[0]);
    BufferedReader fin = new BufferedReader(fnp);

    String msg;
    String [] ar;

    while ( (msg = fin.readLine()) != null ) {
      StringTokenizer token = new StringTokenizer(msg, " ");
      ar   =  new String[token.countTokens()];
      int ite = 0;
      while (token.hasMoreTokens()) {
        ar[ite++] =  token.nextToken();
      }
      if ( ar.length >= 4 ) {
      boolean ic  = new Boolean(ar[0]).booleanValue();
      boolean is  = new Boolean(ar[1]).booleanValue();
      String p    = ar[2];
      String dir  = ar[3];
      String res  = null;
      if ( ar.length == 5) res = ar[4];
      Path pa = new Path(p, ic , is);
      System.out.println("Path = " + p + ", dir = " + dir +
        ", IC = " + ic + ", CS = " + is);
      System.out.println(" == " + pa.equals(dir) + 
        "  ^= " + pa.isSubdir(dir) + " writ " + pa.canWrite(dir));
      }
    }

  }

  /**
   * Checks if path is equal to the argument.
   * @param p Other path to check with.
   * @return True if paths are equivalent.
   */

  boolean equals(String p) {
    if (ignoreSlash && ignoreCase) {
      String p2 = p.replace('\\', '/');
      return slashedPath.equalsIgnoreCase(p2);
    } else if (ignoreSlash) {
      String p2 = p.replace('\\', '/');
      return slashedPath.equals(p2);
    } else if (ignoreCase) {
      return path.equalsIgnoreCase(p);
    }
    return path.equals(p);
  }

  /**
   * Checks if param equals path or is within the dir denoted by path.
   * @param p Other path to check with.
   * @return True if paths are equivalent or p is within this dir.
   */

  boolean isSubdir(String p)  {
    String f = p;
    if (ignoreSlash) {
      f = p.replace('\\', '/');
      if (ignoreCase) {
        if (!f.toLowerCase().startsWith(lowerSlashedPath)) return false;
      } else {
        if (!f.startsWith(slashedPath)) return false;
      }
    } else {
      if (ignoreCase) {
        if (!f.toLowerCase().startsWith(lowerPath)) return false;
      } else if (!f.startsWith(path)) return false;
    }
    // The lengths are taken from the raw strings, so this relies on slash replacement and
    // lowercasing keeping the length unchanged.
    if (p.length() == path.length()) return true;
    char ch = p.charAt(path.length());
    if (ch == '/' || ch == '\\') return staysBelow(p.substring(path.length()));
    return false;
  }

  /**
   * Checks that the relative remainder of a path, with its "." and ".."
   * segments resolved, never climbs above its starting directory.
   */

  private static boolean staysBelow(String rest) {
    int depth = 0;
    StringTokenizer st = new StringTokenizer(rest, "/\\");
    while (st.hasMoreTokens()) {
      String seg = st.nextToken();
      if (seg.equals("..")) {
        if (--depth < 0) return false;
      } else if (!seg.equals(".")) {
        depth++;
      }
    }
    return true;
  }
}
