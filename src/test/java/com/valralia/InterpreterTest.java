/*
 * Runs the interpreter in a child JVM on one-map archives written per test, and checks its exit
 * code and printed lines. run() packs a script into an archive and starts the program with -mp,
 * the archive, a work folder and any extra arguments. The local assertLines then looks for each
 * expected line whole, in any order. The tests cover the map's arguments, errors with their line
 * numbers, operators and statements, calls into Java, catch guards, function frames, long loops
 * and a continued shell entry.
 */
package com.valralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The interpreter started from its command line on a map the test writes.
 */
public class InterpreterTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Every call makes new folders, but TemporaryFolder refuses a second folder named work or inst,
   * so a test can call run() only once.
   */
  MapRun run(String script, String... args) throws Exception
  {
    File dir = tmp.newFolder();
    File work = tmp.newFolder("work");
    String[] cmd = new String[args.length + 3];
    cmd[0] = "-mp";
    cmd[1] = MapRun.map(dir, script).getPath();
    cmd[2] = work.getPath();
    // Extra arguments follow the work folder; with one extra argument the map sees an argv of
    // length 3 with that argument at index 2.
    System.arraycopy(args, 0, cmd, 3, args.length);
    return MapRun.js(tmp.newFolder("inst"), cmd);
  }

  /**
   * Unlike MapRun.assertLines this ignores order, and each line must follow a newline, so text at
   * the very start of the output never matches.
   */
  void assertLines(MapRun r, String... lines)
  {
    for (String line : lines)
      assertTrue("missing line: " + line + "\n" + r, r.out.contains("\n" + line + "\n"));
  }

  @Test
  public void packagedMapPrintsAndSeesItsArguments() throws Exception
  {
    MapRun r = run("prt(\"hello \" + com.valralia.JSInterp.JS.argv[2]);\n"
      + "com.valralia.JSInterp.JS.println(\"argc \" + com.valralia.JSInterp.JS.argv.length);\n", "extra");
    assertEquals(r.toString(), 0, r.rc);
    assertLines(r, "hello extra", "\u001e500: argc 3");
  }

  @Test
  public void scriptErrorEndsWithCodeOneAndNamesTheLine() throws Exception
  {
    MapRun r = run("x = 1;\n\ny = nosuch + 1;\n");
    assertEquals(r.toString(), 1, r.rc);
    assertTrue(r.toString(), r.out.contains("\u001e250: com.valralia.JSInterp.InterpException: Line: 3: uninitialized variable: nosuch"));
  }

  @Test
  public void syntaxErrorNamesItsLine() throws Exception
  {
    // Column 10 is the ';' in "y = (x + ;", counting the y as column 1.
    MapRun r = run("x = 1;\nprt(x);\ny = (x + ;\n");
    assertEquals(r.toString(), 1, r.rc);
    assertTrue(r.toString(), r.out.contains("\u001e250: com.valralia.JSInterp.ParseException: Encountered \" \";\" \"; \"\" at line 3, column 10."));
  }

  @Test
  public void languageOfTheNodes() throws Exception
  {
    MapRun r = run(
        "a = 7; b = 2; var c = 'x', d;\n"
      + "prt(a + b, ' ', a - b, ' ', a * b, ' ', a / b, ' ', a % b, ' ', 7.0 / 2, ' ', -a);\n"
      + "prt(c + a + 'y', ' ', d, ' ', typeof c, ' ', typeof a);\n"
      + "prt(a < b, a > b, a <= 7, a >= 8, a == 7, a != 7, !true, ' ', c == 'x');\n"
      + "prt(a & 3, ' ', a | 8, ' ', a ^ 1, ' ', ~a, ' ', 1 << 4, ' ', -16 >> 2, ' ', -16 >>> 28, ' ', 0x1f + 010);\n"
      + "prt(a > b ? 'big' : 'small', ' ', (a > 9 || b == 2) && !(a == 1));\n"
      + "i = 5; j = i++; k = ++i; m = i--; n = --i; i += 10; i -= 1; i *= 2; prt(j, k, m, n, ' ', i);\n"
      + "function fib(n) { if (n < 2) return n; else return fib(n - 1) + fib(n - 2); }\n"
      + "prt('fib ', fib(10));\n"
      + "w = 0; while (w < 3) w++; q = 0; do { q += 2; } while (q < 6); prt('w', w, ' q', q);\n"
      + "s = ''; for (i = 0; i < 6; i++) { if (i == 1) continue; if (i == 4) break; s = s + i; } prt('for ', s);\n"
      + "function sw(v) { r = ''; switch (v) { case 1: r = r + 'one'; case 2: r = r + 'two'; break; default: r = 'def'; } return r; }\n"
      + "prt(sw(1), ' ', sw(2), ' ', sw(9));\n"
      + "arr = new Array(); arr[0] = 'p'; arr[2] = 'r'; prt('arr ', arr.length, ' ', arr[0], arr[1], arr[2]);\n"
      + "go = true; n = 0; while (go) { n++; go = n < 3; } more = true; d = 0; do { d++; more = d < 2; } while (more);\n"
      + "on = true; f = 0; for (i = 0; on; i++) { f++; on = i < 3; }\n"
      + "nc = ''; for (i = 0; i < 5; i++) { if (i == 1) { continue; } nc += i; } prt('loops ', n, d, f, ' ', nc);\n");
    assertEquals(r.toString(), 0, r.rc);
    // Traced from the script: prt joins its arguments with no separator; 7 / 2 gives 3 but 7.0 / 2
    // gives 3.5; the unassigned var d prints 0; -16 >>> 28 is 15 and 0x1f + 010 is 31 + 8 = 39; i
    // = 5 yields j=5, k=7, m=7, n=5 and then i = 15, 14, 28; case 1 falls into case 2; the unset
    // arr[1] prints null; the last loops end with n=3, d=2, f=4 and nc "0234".
    assertLines(r, "9 5 14 3 1 3.5 -7", "x7y 0 string number", "falsetruetruefalsetruefalsefalse true",
      "3 15 6 -8 16 -4 15 39", "big true", "5775 28", "fib 55", "w3 q6", "for 023", "onetwo two def", "arr 3 pnullr",
      "loops 324 0234");
  }

  @Test
  public void javaFromMaps() throws Exception
  {
    // A Java exception thrown inside try reaches the map's catch as an object, so its getMessage()
    // can be printed.
    MapRun r = run(
        "v = new java.util.Vector(); v.addElement('a'); v.addElement('b');\n"
      + "prt('vector ', v.size(), ' ', v.elementAt(1), ' max ', java.lang.Math.max(1, 2), ' ', java.lang.Integer.MAX_VALUE);\n"
      + "try { f = new java.io.FileInputStream('/nonexistent'); prt('not here'); }\n"
      + "catch (e) { prt('caught ', e.getMessage()); }\n");
    assertEquals(r.toString(), 0, r.rc);
    assertLines(r, "vector 2 b max 2 2147483647", "caught /nonexistent (No such file or directory)");
  }

  @Test
  public void helpAndUnknownArchive() throws Exception
  {
    File inst = tmp.newFolder("inst");
    MapRun h = MapRun.js(inst, "-h");
    assertEquals(h.toString(), 0, h.rc);
    assertTrue(h.toString(), h.out.contains("\u001e500: -mcm run plain map files directly"));
    // The archive named here was never written, and the program ends with code 255.
    MapRun u = MapRun.js(inst, "-mp", tmp.getRoot() + "/none.mzp", "/tmp");
    assertEquals(u.toString(), 255, u.rc);
    assertTrue(u.toString(), u.out.contains("Archive " + tmp.getRoot() + "/none.mzp does not exist"));
  }

  @Test
  public void catchGuardsChooseTheClause() throws Exception
  {
    // In open() the first guard is false for this message, so the second clause runs; in the
    // nested try the only inner guard is false, so the NumberFormatException passes to the outer
    // catch.
    MapRun r = run(
        "function open(p) { try { new java.io.FileInputStream(p); }\n"
      + "  catch (e if e.getMessage() == 'none') { return 'first'; }\n"
      + "  catch (e) { return 'second ' + e.getClass().getName(); } }\n"
      + "prt(open('/nonexistent'));\n"
      + "try { try { java.lang.Integer.parseInt('q'); } catch (e if false) { prt('no'); } }\n"
      + "catch (outer) { prt('outer ', outer.getClass().getName()); }\n");
    assertEquals(r.toString(), 0, r.rc);
    assertLines(r, "second java.io.FileNotFoundException", "outer java.lang.NumberFormatException");
  }

  @Test
  public void nestedFunctionsKeepTheirOwnFrames() throws Exception
  {
    // outer(1) calls inner(2), which returns '2!', and adding outer's own x gives '2!1'; the
    // global x is left as it was.
    MapRun r = run(
        "x = 'global';\n"
      + "function inner(x) { return x + '!'; }\n"
      + "function outer(x) { y = inner(x + 1); return y + x; }\n"
      + "prt(outer(1), ' ', x);\n");
    assertEquals(r.toString(), 0, r.rc);
    assertLines(r, "2!1 global");
  }

  @Test
  public void operandStackStaysBalancedOverALongLoop() throws Exception
  {
    // Each loop runs 3000 times with statements whose values are dropped (t;, the conditional, a +
    // 1), and the run must still finish with all three counters at 3000.
    MapRun r = run(
        "t = 0; for (i = 0, j = 0; i < 3000; i++, j++) { t = t + 1; t; i == 0 ? 1 : 2; if (t > 0) { t; } }\n"
      + "w = 0; while (w < 3000) { w++; }\n"
      + "function f(a) { a + 1; return a; } for (k = 0; k < 3000; k++) f(k);\n"
      + "prt('done ', t, ' ', w, ' ', j);\n");
    assertEquals(r.toString(), 0, r.rc);
    assertLines(r, "done 3000 3000 3000");
  }

  /** The cmd> shell: an indented entry ending in a backslash goes on in the next one. */
  @Test
  public void shellJoinsAContinuedIndentedEntry() throws Exception
  {
    // Each entry is padded to one 1024-byte read; the indented first entry ends in a backslash and
    // joins the second, so x is 40 + 2.
    MapRun r = MapRun.java(tmp.newFolder("inst"), List.of(), "com.valralia.JSInterp.JS",
      CommandLineTest.entry("  x = 40 + \\\n") + CommandLineTest.entry("2;\n") + CommandLineTest.entry("prt('sum ' + x);\n"));
    assertLines(r, "sum 42");
  }
}
