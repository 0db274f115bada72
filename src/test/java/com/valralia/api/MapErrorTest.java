package com.valralia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/** The errors an API call returns: reason, return code and the attribute naming what failed. */
public class MapErrorTest
{
  @BeforeClass
  public static void install()
  {
    if (System.getProperty("motive.installpath") == null)
      System.setProperty("motive.installpath", System.getProperty("java.io.tmpdir"));
  }

  static void check(XMLEntity e, XMLEntity result, String reason, int code, String attribute, String value)
  {
    assertSame(e, result);
    assertEquals(reason, e.GetInterestingMessage());
    assertEquals(code, e.GetReturnCode());
    if (attribute != null)
      assertEquals(value, e.GetAttribute(attribute));
  }

  @Test
  public void eachErrorHasItsReasonAndCode()
  {
    XMLEntity e = new XMLEntity("GetFile");
    check(e, MapError.paramError(e, "source"), "INVALID_STRING_ARGUMENT", 2, "parameter", "source");
    e = new XMLEntity("GetFile");
    check(e, MapError.notFoundError(e, "/no/file"), "NOT_FOUND", 10, "notFound", "/no/file");
    e = new XMLEntity("GetFile");
    check(e, MapError.securityError(e), "SECURITY_VIOLATION", 1, null, null);
    e = new XMLEntity("GetKernelTunables");
    check(e, MapError.noImplError(e, "GetKernelTunables"), "NOT_IMPLEMENTED", 27, "method", "GetKernelTunables");
    e = new XMLEntity("Host");
    check(e, MapError.noInitError(e, "session"), "NOT_INITIALIZED", 28, "notInitialized", "session");
  }
}
