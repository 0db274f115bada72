package com.valralia.JSInterp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valralia.MapRun;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The debugger console (-debug) driven through standard input; the map runs on its own thread. */
public class JSDebugTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  static final String MAP = """
    // squares
    function sq(x) {
      y = x * x;
      return y;
    }
    a = sq(3);
    prt("a is " + a);
    prt("b is " + a);
    prt("end");
    """;

  /** Runs JS -debug on MAP with the given console input; checks the pieces appear in order. */
  MapRun debug(String stdin, String... inOrder) throws Exception
  {
    MapRun r = MapRun.java(tmp.newFolder("inst"), List.of(), "com.valralia.JSInterp.JS", stdin, "-debug", "-mp",
      MapRun.map(tmp.newFolder(), MAP).getPath(), tmp.newFolder("work").getPath());
    // rc 0: quit ended the process (a hang would be killed after MapRun's timeout)
    assertEquals(r.toString(), 0, r.rc);
    // Each search starts where the previous piece matched, so the pieces must appear in this
    // order; a piece listed twice in a row is met by one occurrence.
    int at = 0;
    for (String s : inOrder)
    {
      at = r.out.indexOf(s, at);
      assertTrue("missing, or out of order: " + s + "\n" + r, at >= 0);
    }
    assertFalse(r.toString(), r.out.contains("Map call stack error"));
    return r;
  }

  @Test
  public void breakpointWhereNextContinueQuit() throws Exception
  {
    debug("b 99\nzz\nb 3\nr\nw\nn\nc\nq\n",
      "JSDebugger started", "jsdebug> ", "Invalid line number: 99", "Command not understood",
      "3: Break :  y = x * x;", "Function: sq ( x=3  )", "\tCalled from: line: 6 in com.acme.demo",
      "4:\t    return y;", "a is 9", "\nend\n", "finished running map", "JS.exit() done");
  }

  /** next right after run; do (continued lines, one indented; a failing one); out of a function; a later breakpoint; quit. */
  @Test
  public void commandsInAFunction() throws Exception
  {
    // A trailing backslash continues a do command on the next line; "i" + x + x joins left to
    // right, so x=3 prints i33.
    MapRun r = debug("b 3\nb 8\nr\nn\ndo prt(\"x is \" + \\\nx);\ndo prt(\"i\" + \\\n  x + \\\nx);\ndo nosuch.f();\no\nn\nc\nn\nq\n",
      "3: Break :  y = x * x;", "4:\t    return y;", "x is 3", "i33", "MapCommand invalid: nosuch.f();", "6:\t  a = sq(3);",
      "7:\t  prt(\"a is \" + a);", "a is 9", "8: Break :prt(\"b is \" + a);", "b is 9", "JS.exit() done");
    assertFalse(r.toString(), r.out.contains("finished running map"));
  }

  /** run while stopped, answered y: the stopped run's frames and function level are gone. */
  @Test
  public void restartForgetsTheStoppedRun() throws Exception
  {
    MapRun r = debug("b 3\nb 7\nr\nr\ny\nw\nc\no\nq\n", "Restart? (y/n)", "3: Break :  y = x * x;  <==currentline",
      "Function: sq ( x=3  )", "7: Break :", "Cannot step out of the main level", "JS.exit() done");
    // Two pieces mean "Function: sq" was printed once: w after the restart shows only the new
    // run's frame.
    assertEquals(r.toString(), 2, r.out.split("Function: sq").length);
  }
}
