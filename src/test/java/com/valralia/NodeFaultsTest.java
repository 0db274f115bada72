package com.valralia;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * return of a local var, a switch that matches nothing, and do-while, each once mended.
 */
public class NodeFaultsTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void returnLocalSwitchWithoutMatchAndLongDoWhile() throws Exception
  {
    File mp = MapRun.map(tmp.newFolder(),
        "function twice(a) { var r = a * 2; return r; }\n"
      + "prt('twice ' + twice(4));\n"
      + "x = 5; switch (x) { case 1: prt('one'); break; }\n"
      + "prt('no case');\n"
      + "d = 0; do { d++; } while (d < 3000); do { break; } while (true);\n"
      + "prt('do ' + d);\n");
    MapRun r = MapRun.js(tmp.newFolder("inst"), "-mp", mp.getPath(), tmp.newFolder("work").getPath());
    assertEquals(r.toString(), 0, r.rc);
    r.assertLines("twice 8", "no case", "do 3000");
  }
}
