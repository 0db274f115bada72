package com.valralia.api;

/**
 * The operating system by the names the APIs use.
 */
public class OsType
{
  /**
   * "Linux", "Solaris", "AIX", "HPUX", or "HPUX10" on HP-UX 10.x (os.version B.10.*); other
   * systems by their os.name.
   */
  public static String getOsName()
  {
    String name = System.getProperty("os.name");
    if (name.equals("SunOS"))
      return "Solaris";
    if (name.equals("HP-UX"))
      return System.getProperty("os.version").startsWith("B.10.") ? "HPUX10" : "HPUX";
    return name;
  }

  /** getOsName() in lower case, e.g. "linux" or "hpux10". */
  public static String getOsInterp()
  {
    // Lowering keeps the same mapping, so "SunOS" gives "solaris".
    return getOsName().toLowerCase();
  }
}
