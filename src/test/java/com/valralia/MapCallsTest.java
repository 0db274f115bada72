/*
 * Runs a map that calls the interpreter's own API from script: JS.eval, JS.VerifyMap, JS.runMap,
 * the interp utilities and the os commands. It checks the printed lines in order, then drives os's
 * own shell. A second test shows that a failing eval ends the program with code 255.
 */
package com.valralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What a map calls in the interpreter: eval, VerifyMap, the interp utilities and the os commands.
 */
public class MapCallsTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void evalVerifyInterpAndOs() throws Exception
  {
    File work = tmp.newFolder("work"), other = tmp.newFolder("other");
    MapRun.write(new File(work, "f.txt"), "file text\n");
    // A second archive in its own folder: VerifyMap gets its path and returns the package name,
    // and runMap runs it by that name.
    MapRun.mzp(new File(other, "com.acme.other.mzp"), "W\tPackagecom.acme.other\nM\t__PrimaryMap__.mcm\n",
      "__PrimaryMap__.mcm", "prt('other map');\n");
    // Inside eval the second argument is argv[0], printing 'arg'; afterwards JS.argv[1] is still
    // the work folder that os.cd changes to.
    File mp = MapRun.map(tmp.newFolder(), "import com.valralia.JSInterp.*;\n"
      + "function sq(n) { return n * n; }\n"
      + "total = 5;\n"
      + "JS.eval(\"prt('eval ' + sq(total) + ' ' + com.valralia.JSInterp.JS.argv[0]);\", 'arg');\n"
      + "prt('verify ' + JS.VerifyMap('" + other + "/com.acme.other.mzp'));\n"
      + "JS.runMap('com.acme.other', null);\n"
      + "interp.fns(); interp.vars(); interp.prt('via interp'); interp.cdump('FunctionSym');\n"
      + "os.exec('echo from exec');\n"
      + "os.cd(JS.argv[1]); os.pwd(); os.dir(); os.get('f.txt');\n"
      + "os.ps();\n");
    MapRun r = MapRun.js(tmp.newFolder("inst"), "-mp", mp.getPath(), work.getPath());
    assertEquals(r.toString(), 0, r.rc);
    // The size 10 is the byte length of "file text\n".
    r.assertLines("eval 25 arg", "verify com.acme.other", "other map", "function sq(n, )",
      "total\tclass java.lang.Integer\t5", "via interp", "FunctionSym = class com.valralia.JSInterp.FunctionSym",
      "    java.lang.String[] com.valralia.JSInterp.FunctionSym.args", "from exec", "new path: " + work,
      "path: " + work, "directory listing: " + work, "      10\tf.txt", "file text");
    // os.ps lists the processes, among them this test's JVM.
    assertTrue(r.toString(), r.out.contains("\n" + ProcessHandle.current().pid() + "\t"));
    // os's own shell: one command a read.
    MapRun sh = MapRun.java(tmp.newFolder("inst2"), List.of(), "com.valralia.JSInterp.os",
      CommandLineTest.entry("dir " + work) + CommandLineTest.entry("get " + work + "/f.txt") + "exit\n");
    assertEquals(sh.toString(), 0, sh.rc);
    sh.assertLines("sh> directory listing: " + work, "      10\tf.txt", "sh> file text");
  }

  @Test
  public void failedEvalEndsTheMap() throws Exception
  {
    File mp = MapRun.map(tmp.newFolder(), "com.valralia.JSInterp.JS.eval('prt(nosuch);', null);\nprt('not reached');\n");
    MapRun r = MapRun.js(tmp.newFolder("inst"), "-mp", mp.getPath(), tmp.newFolder("work").getPath());
    // eval ends the program with exit(-1) once it has given the error to the map that called it.
    assertEquals(r.toString(), 255, r.rc);
    // The error must reach the calling map without an EmptyStackException being reported.
    assertFalse(r.toString(), r.out.contains("Exception: java.util.EmptyStackException"));
  }
}
