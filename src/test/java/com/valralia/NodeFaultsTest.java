/*
 * Runs two small map scripts through MapRun and checks what they print. One covers a function
 * returning a local, a switch that matches no case, and do-while loops. The other covers Java
 * field and element reads, a static field set and read, and boxed method arguments.
 */
package com.valralia;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * return of a local var, a switch that matches nothing, do-while, field reads and method arguments, each once mended.
 */
public class NodeFaultsTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void returnLocalSwitchWithoutMatchAndLongDoWhile() throws Exception
  {
    // twice(4) returns 8 through the local r. x = 5 matches no case, so only 'no case' follows.
    // The first do-while tests d after each increment, so it stops at exactly 3000. The second
    // leaves at once through break even though its condition is always true.
    File mp = MapRun.map(tmp.newFolder(),
        "function twice(a) { var r = a * 2; return r; }\n"
      + "prt('twice ' + twice(4));\n"
      + "x = 5; switch (x) { case 1: prt('one'); break; }\n"
      + "prt('no case');\n"
      + "d = 0; do { d++; } while (d < 3000); do { break; } while (true);\n"
      + "prt('do ' + d);\n");
    MapRun r = MapRun.js(tmp.newFolder("inst"), "-mp", mp.getPath(), tmp.newFolder("work").getPath());
    // A nonzero rc fails the test, with the run's toString as the failure message.
    assertEquals(r.toString(), 0, r.rc);
    r.assertLines("twice 8", "no case", "do 3000");
  }

  @Test
  public void fieldsElementsNullFieldAndBoxedArguments() throws Exception
  {
    // new Point(3, 4).x reads the field 3, and 'a,b,c' splits into 3 parts. s[1] is 'bb', so its
    // length is 2.
    File mp = MapRun.map(tmp.newFolder(),
        "prt('x ' + new java.awt.Point(3, 4).x + ', ' + 'a,b,c'.split(',').length);\n"
      + "s = 'a,bb'.split(','); prt('len ' + s[1].length());\n"
      + "com.valralia.JSInterp.JS.rval = 'set'; prt('rval ' + com.valralia.JSInterp.JS.rval);\n"
      + "v = new java.util.Vector(); v.addElement(5); prt('v ' + v + ' ' + new java.util.concurrent.atomic.AtomicReference(6));\n");
    MapRun r = MapRun.js(tmp.newFolder("inst"), "-mp", mp.getPath(), tmp.newFolder("work").getPath());
    assertEquals(r.toString(), 0, r.rc);
    // The Vector prints as [5] and the AtomicReference as 6, so the numbers reach the Java methods
    // as whole values.
    r.assertLines("x 3, 3", "len 2", "rval set", "v [5] 6");
  }
}
