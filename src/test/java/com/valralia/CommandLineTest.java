package com.valralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The interpreter's options beyond -mp, and its cmd> shell.
 */
public class CommandLineTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void plainMcmFile() throws Exception
  {
    File maps = tmp.newFolder("maps");
    MapRun.write(new File(maps, "plain.mcm"), "prt('plain ' + com.valralia.JSInterp.JS.argv[1]);\n");
    // -mp must name an existing .mzp; with -mcm it is only a placeholder next to the script.
    MapRun.write(new File(maps, "plain.mzp"), "");
    MapRun r = MapRun.js(tmp.newFolder("inst"), "-mcm", "-mp", maps + "/plain", "w1");
    assertEquals(r.toString(), 0, r.rc);
    r.assertLines("plain w1");
    // Without -mp, -mcm reads statements as the shell does.
    r = MapRun.java(tmp.newFolder("inst2"), List.of(), "com.valralia.JSInterp.JS", "prt('typed');\n", "-mcm");
    assertEquals(r.toString(), 0, r.rc);
    assertTrue(r.toString(), r.out.contains("\ntyped\n"));
  }

  @Test
  public void visitDefobjAndPackages() throws Exception
  {
    // Vector and max resolve without qualifiers only through -p java.util and -defobj Math.
    File mp = MapRun.map(tmp.newFolder(), "v = new Vector();\n"
      + "for (i = 0; i < 5; i++) { v.addElement('e' + i); }\n"
      + "prt('size ' + v.size() + ', max ' + max(3, 9));\n");
    MapRun r = MapRun.js(tmp.newFolder("inst"), "-visit", "-defobj", "Math", "-p", "java.util", "-mp", mp.getPath(), "w");
    assertEquals(r.toString(), 0, r.rc);
    r.assertLines("size 5, max 9");
    Matcher m = Pattern.compile("\n\u001e150: (\\d+)\n").matcher(r.out);
    int n = 0, last = 0;
    for (; m.find(); n++)
    {
      int pct = Integer.parseInt(m.group(1));
      assertTrue(r.toString(), pct > last && pct < 99);
      last = pct;
    }
    assertTrue(r.toString(), n > 10);
  }

  @Test
  public void redirectAndDebugTrace() throws Exception
  {
    File work = tmp.newFolder("work");
    File mp = MapRun.map(tmp.newFolder(), "prt('to status');\n");
    // -redirect sends all output to status.out in the work folder, leaving stdout empty; -d adds
    // the CompilationUnit trace.
    MapRun r = MapRun.js(tmp.newFolder("inst"), "-redirect", "-d", "-mp", mp.getPath(), work.getPath());
    assertEquals(r.toString(), 0, r.rc);
    assertEquals("", r.out);
    // Wraps the file's text with code 0 only to reuse assertLines.
    MapRun s = new MapRun(0, new String(Files.readAllBytes(new File(work, "status.out").toPath()), "UTF-8"));
    s.assertLines("\u001e500: arg: -redirect", "\u001e500: arg: -d", "  CompilationUnit 1", "to status");
  }

  /** One entry of the shell: a read of 1024 bytes, as a line typed at the prompt is one read. */
  static String entry(String text)
  {
    // Text over 1024 chars makes repeat throw IllegalArgumentException; "x;\n" gets 1021 spaces.
    return text + " ".repeat(1024 - text.length());
  }

  @Test
  public void cmdShell() throws Exception
  {
    // "source <file>" is read only from an entry shorter than 20 bytes; the shell runs in the
    // project folder, so the file sits in target/.
    File sourced = MapRun.write(new File("target/sh1"), "prt('sourced ' + f(x));\n");
    try
    {
      MapRun r = MapRun.java(tmp.newFolder("inst"), List.of(), "com.valralia.JSInterp.JS",
        entry("function f(a) { return a + 1; }\nx = 40;\n") + entry("prt(f(1);\n") + entry("prt(f(x));\n")
          + entry("prt(undefinedThing);\n") + "source target/sh1\n");
      assertEquals(r.toString(), 0, r.rc);
      assertTrue(r.toString(), r.out.contains("\ncmd> "));
      r.assertLines("com.valralia.JSInterp.ParseException: Encountered \" \";\" \"; \"\" at line 1, column 8.",
        "41", "com.valralia.JSInterp.InterpException: Line: 1: uninitialized variable: undefinedThing", "sourced 41");
      // Script errors in the shell are printed, not reported as a call stack error.
      assertFalse(r.toString(), r.out.contains("Map call stack error"));
      // A file that cannot be read is reported, and the shell reads on (here: the end of input).
      MapRun n = MapRun.java(tmp.newFolder("inst2"), List.of(), "com.valralia.JSInterp.JS", "source nosuch.mcm\n");
      // The text after the file name is the platform's own error message.
      int at = n.out.indexOf("java.io.FileNotFoundException: nosuch.mcm (No such file or directory)\n");
      assertTrue(n.toString(), at >= 0 && n.out.indexOf("cmd> ", at) > at);
    }
    finally
    {
      // Deleted in finally because the file lies outside the temporary folder.
      sourced.delete();
    }
  }
}
