/*
 * Builds map archives in temporary folders with the MapRun helpers, runs them and checks the lines
 * printed. demo writes the archive the tests share: a primary map plus a table of contents.
 * compile turns Java source into class bytes that are stored as archive entries, and xor gives a
 * map script a second stored form. Three tests run the interpreter on a map with -mp and compare
 * its output in order. The fourth runs zunpack directly. All four expect exit code 0.
 */
package com.valralia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Map archives holding more than a primary map: dependencies, second maps, attachments, classes,
 * API extensions, and the archive lister.
 */
public class ArchiveTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Scripts call the interpreter's static members by this full prefix, e.g. J + "argv[0]".
   */
  static final String J = "com.valralia.JSInterp.JS.";

  /** An archive found by package name: maps/com/acme/demo.mzp, run as maps/com.acme.demo.mzp. */
  File demo(File maps, String script, String tocExtra, String... entries) throws Exception
  {
    // entries alternates names and contents, so two slots are added in front for the primary map;
    // ("data.txt", "attached\n") gives four.
    String[] all = new String[entries.length + 2];
    all[0] = "__PrimaryMap__.mcm";
    all[1] = MapRun.utf8(script);
    System.arraycopy(entries, 0, all, 2, entries.length);
    // The archive is written at the package path, but the returned file is the dotted name beside
    // it, which is never written; a run must find it by package name.
    MapRun.mzp(new File(maps, "com/acme/demo.mzp"),
      "E\tEntryPoint=Demo%20Map\nW\tPackagecom.acme.demo\nG\t0f1e-uuid\nM\t__PrimaryMap__.mcm\n" + tocExtra, all);
    return new File(maps, "com.acme.demo.mzp");
  }

  /** Compiles one class (A, or A$B nested in it) against the interpreter's jar and returns its bytes, one char per byte. */
  String compile(String name, String source) throws Exception
  {
    // For "com.acme.Hello$H" the source goes to com/acme/Hello.java, while the class read back is
    // com/acme/Hello$H.class.
    File src = MapRun.write(new File(tmp.newFolder(), name.replaceAll("\\$.*", "").replace('.', '/') + ".java"), source);
    File out = tmp.newFolder();
    int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.getPath(), "-cp",
      MapRun.JAR.getPath(), src.getPath());
    assertEquals(0, rc);
    byte[] b = Files.readAllBytes(new File(out, name.replace('.', '/') + ".class").toPath());
    // ISO-8859-1 maps each byte to one char from 0 to 255, so the class bytes pass through a
    // String unchanged.
    return new String(b, StandardCharsets.ISO_8859_1);
  }

  /**
   * Prepends a fixed four-char marker and XORs each char with 26; extra.mcm is stored this way and
   * must still print "extra x".
   */
  static String xor(String map)
  {
    StringBuilder sb = new StringBuilder("yy~.");
    for (char c : map.toCharArray())
      sb.append((char)(c ^ 26));
    return sb.toString();
  }

  @Test
  public void dependencySecondMapAttachmentsAndLookupByPackage() throws Exception
  {
    // A dot in a folder name is no package separator.
    File maps = tmp.newFolder("maps1.0"), root = tmp.newFolder("root"), work = tmp.newFolder("work");
    // The base archive lives only under -maproot and is named by demo's D entry, so
    // runMap('com.acme.base', 'y') must print "base y".
    MapRun.mzp(new File(root, "com/acme/base.mzp"), "W\tPackagecom.acme.base\nM\t__PrimaryMap__.mcm\n",
      "__PrimaryMap__.mcm", "prt('base ' + " + J + "argv[0]);\n");
    File mp = demo(maps,
        "prt('name ' + " + J + "getMapName() + ', uuid ' + " + J + "getMapUUID());\n"
      + J + "runMap('extra.mcm', 'x');\n"
      + J + "runMap('com.acme.base', 'y');\n"
      + J + "extractFile('data.txt', " + J + "argv[1]);\n"
      + "r = new java.io.BufferedReader(new java.io.InputStreamReader(" + J + "extractFile('data.txt')));\n"
      + "prt('read ' + r.readLine());\n"
      + "e = " + J + "listFileAttachments(); while (e.hasMoreElements()) prt('file ' + e.nextElement());\n",
      "D\tcom.acme.base\nM\textra.mcm\nF\tdata.txt\n",
      "extra.mcm", xor("prt('extra ' + " + J + "argv[0]);\n"), "data.txt", "attached\n");
    // The work folder, as the last argument, is argv[1], where extractFile writes data.txt.
    MapRun r = MapRun.js(tmp.newFolder("inst"), "-maproot", root.getPath(), "-mp", mp.getPath(), work.getPath());
    assertEquals(r.toString(), 0, r.rc);
    // The dependency line comes before any output of the primary map.
    r.assertLines("Map depends on: com.acme.base", "name Demo Map, uuid 0f1e-uuid", "extra x", "base y",
      "read attached", "file data.txt");
    assertEquals("attached\n", new String(Files.readAllBytes(new File(work, "data.txt").toPath())));
  }

  @Test
  public void archiveClassesAndAnApiExtension() throws Exception
  {
    File inst = tmp.newFolder("inst"), maps = tmp.newFolder("maps");
    // The API archive sits under inst/extlib, and that path appears in the expected installing
    // line.
    MapRun.mzp(new File(inst, "extlib/DemoApi.mzp"), "C\tDemoApi.class\n", "DemoApi.class",
      compile("DemoApi", "public class DemoApi { public String hello(String s) { return \"api hello \" + s; } }"));
    // H, a map API of a class that is not public, gets its eval called through MapApi's.
    String hello = "package com.acme; public class Hello { public static String hi(String s) {\n"
      + "  com.valralia.JSInterp.JS.eval(\"prt('eval ' + com.valralia.JSInterp.JS.argv[0]);\", s);\n"
      + "  return \"hi \" + s; }\n  public static Object h() { return new H(); }\n"
      + "  static class H extends com.valralia.api.unix.UnixMapApi { public void eval(String e) { super.eval(e); } } }";
    // Inside f, the parameter a shadows the global a; eval's b = 1 runs in its own frame, so
    // afterwards the global a is still the API object.
    File mp = demo(maps,
        "prt(com.acme.Hello.hi('there'));\n"
      + "a = " + J + "installApi('DemoApi');\n"
      + "prt(a.hello('map'));\n"
      + "function f(a) { com.acme.Hello.h().eval('b = 1;'); return a; }\n"
      + "f('arg'); prt('a is still ' + a.hello('api'));\n",
      "C\tcom.acme.Hello.class\nC\tcom.acme.Hello$H.class\n", "com.acme.Hello.class", compile("com.acme.Hello", hello),
      "com.acme.Hello$H.class", compile("com.acme.Hello$H", hello));
    MapRun r = MapRun.js(inst, "-mp", mp.getPath(), tmp.newFolder("work").getPath());
    assertEquals(r.toString(), 0, r.rc);
    // hi evaluates before it returns, so "eval there" comes before "hi there".
    r.assertLines("eval there", "hi there", "\u001e500: Installing Api: " + inst.getPath() + "/extlib/DemoApi.mzp...........",
      "api hello map", "a is still api hello api");
  }

  @Test
  public void archiveNamedWithoutFolderOrExtension() throws Exception
  {
    File maps = tmp.newFolder("maps");
    demo(maps, "prt('found');\n", "");
    MapRun r = MapRun.js(tmp.newFolder("inst"), "-maproot", maps.getPath(), "-mp", "com.acme.demo.mzp", "w");
    assertEquals(r.toString(), 0, r.rc);
    r.assertLines("found");
    // This run has no -maproot and names the archive by a path without its extension.
    r = MapRun.js(tmp.newFolder("inst2"), "-mp", maps + "/com.acme.demo", "w");
    assertEquals(r.toString(), 0, r.rc);
    r.assertLines("found");
  }

  @Test
  public void zunpackListsTheToc() throws Exception
  {
    File mp = demo(tmp.newFolder(), "prt('x');\n", "F\tdata.txt\n", "data.txt", "attached\n");
    MapRun r = MapRun.java(tmp.newFolder("inst"), List.of(), "com.valralia.JSInterp.zunpack", null,
      new File(mp.getParentFile(), "com/acme/demo.mzp").getPath());
    assertEquals(r.toString(), 0, r.rc);
    // M and F lines end with a tab and the entry size: "prt('x');\n" is 10 chars, and "attached\n"
    // is 9.
    for (String s : new String[] {"E EntryPoint=Demo%20Map\n", "W Packagecom.acme.demo\n", "G 0f1e-uuid\n",
        "M __PrimaryMap__.mcm\t10\t", "F data.txt\t9\t"})
      assertTrue(r.toString(), r.out.contains("\u001e500: " + s));
  }
}
