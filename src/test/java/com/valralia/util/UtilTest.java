/*
 * Exercises the util package in three ways: Getopts and Path through their main methods in a
 * separate JVM, and StringUtils, NestedProperties and MessageCatalog by direct calls. It also
 * calls the same helpers plus VendorPrefs from a map script. It then checks where the
 * interpreter's log lines go for each logtype that motprefs sets.
 */
package com.valralia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valralia.MapRun;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The utilities: Getopts and Path on their command lines, StringUtils, NestedProperties and
 * MessageCatalog by plain calls, and Log's types as motprefs sets them for the interpreter.
 */
public class UtilTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void install()
  {
    // Sets motive.installpath only when it is unset, so a value given from outside wins.
    if (System.getProperty("motive.installpath") == null)
      System.setProperty("motive.installpath", System.getProperty("java.io.tmpdir"));
  }

  MapRun main(String mainClass, String... args) throws Exception
  {
    // Each call gets a fresh working folder and no extra JVM options.
    return MapRun.java(tmp.newFolder(), List.of(), mainClass, null, args);
  }

  @Test
  public void getoptsCommandLine() throws Exception
  {
    // In the spec "ab:c:d", b and c take values. "-ab val" gives a=true and b=val from the next
    // argument, and "-cx" gives c=x inline. Parsing stops at "rest", so "-d" is left over and d
    // stays false.
    MapRun r = main("com.valralia.util.Getopts", "ab:c:d", "-ab", "val", "-cx", "rest", "-d");
    assertEquals(r.toString(), 0, r.rc);
    for (String line : new String[] {"\t[-a=true]", "\t[-b=val]", "\t[-c=x]", "\t[-d=false]"})
      assertTrue(r.toString(), r.out.contains("\n" + line + "\n"));
    r.assertLines("left args[0] : rest", "left args[1] : -d");
    // Exit code 2 with an exception message for an option not in the spec, and again for -b with
    // no value after it.
    r = main("com.valralia.util.Getopts", "ab:", "-az");
    assertEquals(r.toString(), 2, r.rc);
    assertTrue(r.toString(), r.out.contains("java.lang.Exception: Invalid option z [valid opts: ab:]"));
    r = main("com.valralia.util.Getopts", "ab:", "-b");
    assertEquals(r.toString(), 2, r.rc);
    assertTrue(r.toString(), r.out.contains("java.lang.Exception: Invalid arglist after -b [valid opts: ab:]"));
  }

  @Test
  public void pathCommandLine() throws Exception
  {
    // With no arguments Path prints its built-in examples: Reduce collapses repeated separators
    // but keeps a leading "//", and Normalize turns backslashes into slashes.
    MapRun r = main("com.valralia.util.Path");
    assertEquals(r.toString(), 0, r.rc);
    r.assertLines("\"C:\\Dir1\\\\Dir 2\\\\file.txt\"", "\tReduce\t\tC:\\Dir1\\Dir 2\\file.txt", "\tBasename\tfile.txt",
      "\tNormalize\tC:/Dir1/Dir 2/file.txt",
      "\"//smash/and///burn/with   style/file\"", "\tReduce\t\t//smash/and/burn/with   style/file",
      "\tBasename\tfile", "\tNormalize\t//smash/and/burn/with   style/file",
      "\"/\"", "\tReduce\t\t/", "\tBasename\t/");
  }

  @Test
  public void stringUtilsReplaceAndTokenize()
  {
    Properties p = new Properties();
    p.put("[root]", "/opt/m");
    p.put("%v", "X");
    // Each key is replaced wherever it occurs; "[root" without its bracket is no key, so it stays;
    // a null text gives null.
    assertEquals("/opt/m/etc/X/[root/X", StringUtils.replace("[root]/etc/%v/[root/%v", p));
    assertNull(StringUtils.replace(null, p));
    // Any of the delimiter characters splits, runs of them yield no empty tokens, and null
    // delimiters leave "a b" as one token.
    assertArrayEquals(new String[] {"a", "b", "c"}, StringUtils.tokenize(" a  b\t,c ", " \t,"));
    assertArrayEquals(new String[] {"a b"}, StringUtils.tokenize("a b", null));
  }

  @Test
  public void nestedPropertiesAndMacros() throws Exception
  {
    File base = MapRun.write(tmp.newFile(), "root=/opt/app\nlogdir=${root}/log\nname=base\n");
    File over = MapRun.write(tmp.newFile(), "file=${logdir}/${name}.log\nname=over\nother=${none}/x ${open\n");
    NestedProperties parent = new NestedProperties(base, null);
    // Lookups go from the missing file "none" to over and then to base, so over's name hides
    // base's while root still comes from base.
    NestedProperties p = new NestedProperties(new File(tmp.getRoot(), "none"), new NestedProperties(over, parent));
    assertEquals("over", p.getProperty("name"));
    assertEquals("base", parent.getProperty("name"));
    assertEquals("/opt/app", p.getProperty("root"));
    assertEquals("dflt", p.getProperty("nokey", "dflt"));
    // file expands to ${logdir}/${name}.log; logdir expands further through ${root}, and name
    // resolves in p's chain to "over".
    assertEquals("/opt/app/log/over.log", p.expandMacros(p.getProperty("file")));
    // An unknown key and an unclosed "${" are both left as written.
    assertEquals("${none}/x ${open", p.expandMacros(p.getProperty("other")));
  }

  @Test
  public void messageCatalogWithParentAndBind() throws Exception
  {
    File dir = tmp.newFolder();
    File parentFile = MapRun.write(new File(dir, "parent.txt"), "greet=Hello {0} from {1}\nfiles={0} files in {1} ({2})\n");
    MapRun.write(new File(dir, "test_child.properties"), "own=Own {0}\ngreet=Child hello {0}\n");
    // The parent reads a file path as LATIN1; the child is found as test_child.properties through
    // the class loader over dir.
    MessageCatalog parent = MessageCatalog.getCatalog("test_parent", parentFile.getPath(), "LATIN1", null);
    MessageCatalog child = MessageCatalog.getCatalog("test_child", parent,
      new URLClassLoader(new URL[] {dir.toURI().toURL()}));
    assertEquals("test_child:test_parent", child.getCatalogName());
    assertEquals("Own x", child.bind("own", "default {0}", "x"));
    // The child's greet overrides the parent's, and the extra argument "y" is ignored.
    assertEquals("Child hello x", child.bind("greet", "default {0}", "x", "y"));
    assertEquals("Hello x from y", parent.bind("greet", "default {0}", "x", "y"));
    // A null argument is printed as <null>.
    assertEquals("3 files in /tmp (<null>)", child.bind("files", "default", "3", "/tmp", null));
    assertEquals("Default z", child.bind("nokey", "Default {0}", "z"));
    // With no arguments, the default's {0} stays unfilled.
    assertEquals("Default {0}", child.bind("nokey", "Default {0}"));
  }

  @Test
  public void utilitiesCalledFromAMap() throws Exception
  {
    File inst = tmp.newFolder("inst");
    MapRun.write(new File(inst, "vendors/a/vendor.prefs"), "[s]\nk=A\n");
    MapRun.write(new File(inst, "vendors/b/vendor.prefs"), "[s]\nk=B\n");
    MapRun.write(new File(inst, "p.txt"), "k=P\n");
    MapRun.write(new File(inst, "f.txt"), "own=F\n");
    // The map's strings use single quotes. 'o'→'0' turns foo into f00, k is missing from f.txt so
    // bind falls back to the parent's P, and VendorPrefs('a') still reads A after the second
    // VendorPrefs('b') is created.
    File mp = MapRun.map(tmp.newFolder(), "p = new java.util.Properties();\np.put('', 'E');\np.put('o', '0');\n"
      + "c = MessageCatalog.getCatalog('f', '" + inst + "/f.txt', 'LATIN1', MessageCatalog.getCatalog('p', '" + inst
      + "/p.txt', 'LATIN1', null));\nv = new VendorPrefs('a');\nnew VendorPrefs('b');\n"
      + "prt(Path.suffix('a.txt') + ' ' + StringUtils.replace('foo', p) + ' ' + c.bind('k', 'dflt') + ' ' + v.get('s.k', 'none'));\n");
    MapRun r = MapRun.java(inst, List.of("-Xmx64m"), "com.valralia.JSInterp.JS", null, "-mp", mp.getPath(), tmp.getRoot().getPath());
    r.assertLines("txt f00 P A");
  }

  @Test
  public void logTypesFromMotprefs() throws Exception
  {
    File mp = MapRun.map(tmp.newFolder(), "prt('map ran');\n");
    File work = tmp.newFolder("work");
    String line = "Inserting package name com.acme.demo as primary map";
    // Each logtype gets its own install folder and motprefs, so the FILE check sees only its own
    // js.log.
    for (String type : new String[] {"CONSOLE", "FILE", "DISCARD", "TIME"})
    {
      File inst = tmp.newFolder(type), log = new File(inst, "js.log");
      MapRun.write(new File(inst, "etc/motprefs"), "[log]\nlogtype=" + type + "\nlogfile=" + log + "\n");
      MapRun r = MapRun.js(inst, "-mp", mp.getPath(), work.getPath());
      assertEquals(r.toString(), 0, r.rc);
      r.assertLines("map ran");
      // CONSOLE prints the log line bare and TIME prefixes it with HH:mm:ss.SSS; for DISCARD and
      // FILE it must not appear in the output.
      assertEquals(type + r, type.equals("CONSOLE"), r.out.contains("\n" + line + "\n"));
      assertEquals(type + r, type.equals("TIME"), r.out.matches("(?s).*\n\\d\\d:\\d\\d:\\d\\d\\.\\d\\d\\d : " + line + "\n.*"));
      assertEquals(type, type.equals("FILE"), log.exists());
    }
    File log = new File(tmp.getRoot(), "FILE/js.log");
    // In the FILE log the insert line is followed directly by the map_name line.
    assertTrue(new String(Files.readAllBytes(log.toPath())).contains(line + "\nmap_name is com.acme.demo\n"));
  }
}
