/*
 * Checks the -S sandbox from outside by running the interpreter as a child JVM. setUp() builds an
 * install folder whose etc/motprefs holds the [Security] lines under test and excludes a secret
 * folder. It also writes a work folder and an archive holding MAP and the compiled classes Hello
 * and Nat. MAP first does what every policy here allows and prints "allowed", then does each case
 * named in its arguments. The tests compare runs with and without -S, the MotSecPrefs dump, the
 * manager's log, class loading, the exclude rule, the shell, and Path's own rules.
 */
package com.valralia.JSInterp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valralia.MapRun;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import javax.tools.ToolProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The sandbox (-S): the policy in $INST/etc/motprefs, its dump, and the manager's log. */
public class SandboxTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Does what is always allowed, then each "case path" pair of arguments. */
  static final String MAP = """
    a = com.valralia.JSInterp.JS.argv;
    inst = java.lang.System.getProperty("motive.installpath");
    f = new java.io.FileWriter(a.get(1) + "/a.txt"); f.close();
    r = new java.io.FileReader(a.get(1) + "/a.txt"); r.close();
    r = new java.io.FileReader(inst + "/etc/motprefs"); r.close();
    f = new java.io.FileWriter(inst + "/tmp/a.txt"); f.close();
    f = new java.io.FileWriter(inst + "/log/a.txt"); f.close();
    f = new java.io.FileWriter(inst + "/wwwroot/a.txt"); f.close();
    prt("allowed");
    for (i = 2; i < a.length; i = i + 2) {
      c = a.get(i);
      if (c.equals("read")) { r = new java.io.FileReader(a.get(i + 1)); r.close(); }
      if (c.equals("write")) { f = new java.io.FileWriter(a.get(i + 1)); f.close(); }
      if (c.equals("exec")) { p = java.lang.Runtime.getRuntime().exec(a.get(i + 1)); p.waitFor(); }
      if (c.equals("net")) { s = new java.net.ServerSocket(0); s.close(); }
      if (c.equals("class")) { h = new Hello(); prt(h.hi()); }
      if (c.equals("native")) { h = new Nat(); prt(h.hi()); }
      prt("done " + c);
    }
    """;

  /**
   * Set by setUp(), which each test calls first with its own policy lines.
   */
  File inst, work, secret, archive;

  /** An install folder (log discarded) with the given [Security] lines, a work folder, a secret folder, the map. */
  void setUp(String security) throws Exception
  {
    // Canonical, so the expected paths built from it carry no links or relative parts when
    // compared with the program's messages and log.
    File root = tmp.getRoot().getCanonicalFile();
    inst = new File(root, "inst");
    work = new File(root, "work");
    secret = new File(root, "secret");
    // MAP writes a.txt into log, tmp and wwwroot, and FileWriter fails if the folder is absent.
    for (String d : new String[] { "log", "tmp", "wwwroot" })
      new File(inst, d).mkdirs();
    work.mkdirs();
    // secret/x lies under the excluded folder; secretx is a sibling whose name only shares the
    // prefix.
    MapRun.write(new File(secret, "x"), "x");
    MapRun.write(new File(root, "secretx"), "x");
    MapRun.write(new File(inst, "etc/motprefs"),
      "[log]\nlogtype=DISCARD\n[Security]\n" + security + "[ExcludePaths]\n" + secret + "/\n");
    File src = MapRun.write(new File(root, "src/Hello.java"),
      "public class Hello { public String hi() { return \"hi from archive class\"; } }\n");
    MapRun.write(new File(root, "src/Nat.java"),
      "public class Nat { private native void n(); public String hi() { return \"nat\"; } }\n");
    // With no output folder given, javac puts Hello.class and Nat.class next to their sources,
    // where classBytes() reads them.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "17",
      src.getPath(), new File(root, "src/Nat.java").getPath()));
    archive = MapRun.mzp(new File(root, "maps/com.acme.demo.mzp"),
      "W\tPackagecom.acme.demo\nM\t__PrimaryMap__.mcm\nC\tHello.class\nC\tNat.class\n",
      "__PrimaryMap__.mcm", MAP, "Hello.class", classBytes(src, "Hello"),
      "Nat.class", classBytes(src, "Nat"));
  }

  /**
   * ISO-8859-1 maps each byte to one char and back, so mzp() writes the class bytes unchanged.
   */
  static String classBytes(File src, String name) throws Exception
  {
    return new String(Files.readAllBytes(new File(src.getParentFile(), name + ".class").toPath()),
      StandardCharsets.ISO_8859_1);
  }

  MapRun run(boolean sandbox, String... cases) throws Exception
  {
    List<String> args = new java.util.ArrayList<>();
    if (sandbox)
      args.add("-S");
    // The cases come after the work folder, so MAP reads the work folder at index 1 and its "case
    // path" pairs from index 2.
    args.addAll(List.of("-mp", archive.getPath(), work.getPath()));
    args.addAll(List.of(cases));
    return MapRun.js(inst, args.toArray(new String[0]));
  }

  @Test
  public void sandboxAllowsItsFoldersAndRefusesTheRest() throws Exception
  {
    setUp("global_read=y\n");
    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    // Each row is an action, its argument ("-" where MAP ignores it) and a piece of the expected
    // refusal.
    String[][] refused = {
      { "read", secret + "/x", "Could not verify access privilege" },
      { "write", tmp.getRoot() + "/out.txt", "no global write access: " },
      { "exec", java, "no global exec access: " + java },
      { "net", "-", "no global net access" },
      { "class", "-", "no non-system Java access: Hello" } };
    for (String[] c : refused)
    {
      MapRun r = run(true, c[0], c[1]);
      assertEquals(r.toString(), 1, r.rc);
      assertTrue(r.toString(), r.out.contains("allowed\n"));
      assertTrue(r.toString(), r.out.contains("\u001e250: ") && r.out.contains(c[2]));
      assertFalse(r.toString(), r.out.contains("done " + c[0]));
    }
    // Without -S the same cases all succeed, in order.
    MapRun r = run(false, "read", secret + "/x", "write", tmp.getRoot() + "/out.txt", "exec", java,
      "net", "-", "class", "-");
    assertEquals(r.toString(), 0, r.rc);
    assertTrue(r.toString(), r.out.contains("done read\ndone write\ndone exec\ndone net\n"
      + "hi from archive class\ndone class\n"));
  }

  @Test
  public void policyDumpShowsWhatWasRead() throws Exception
  {
    // The dump shows that "Yes" and "1" count as true, while "n" and "on" count as false.
    setUp("global_read=Yes\nglobal_write=n\nglobal_net=on\nexternal_classes=1\n");
    MapRun r = MapRun.java(inst, List.of(), "com.valralia.JSInterp.MotSecPrefs", null);
    assertEquals(r.toString(), 0, r.rc);
    assertTrue(r.toString(), r.out.startsWith("GlobalExec: false\nGlobalNet: false\n"));
    assertTrue(r.toString(), r.out.contains("\nGlobalWrite: false\nGlobalRead: true\n"));
    // The exclude entry was written as secret + "/" but is dumped without the trailing slash.
    assertTrue(r.toString(), r.out.contains("\nExternalClasses: true\nFile: " + secret + "\n"));
  }

  @Test
  public void managerLogsItsDecisionsUnderTheInstall() throws Exception
  {
    setUp("global_read=y\n");
    MapRun r = run(true, "read", secret + "/x");
    assertEquals(r.toString(), 1, r.rc);
    // The manager's checks stay off standard output; they go to log/de_secmgr.log, even with
    // logtype=DISCARD.
    assertFalse(r.toString(), r.out.contains("checkRead: "));
    String log = new String(Files.readAllBytes(new File(inst, "log/de_secmgr.log").toPath()),
      StandardCharsets.UTF_8);
    assertTrue(log, log.startsWith("SecurityManager logging enabled\nGlobalExec: false\n"));
    assertTrue(log, log.contains("checkWrite: " + inst + "/wwwroot/a.txt\n"));
    assertTrue(log, log.contains("Excluded file " + secret + "/x with entry " + secret + "\n"));
  }

  /** With global_read off (the program starts from its jar) and native code off. */
  @Test
  public void archiveClassesLoadWithExternalClassesButNotNativeOnes() throws Exception
  {
    // global_read is unset here; external_classes=y alone lets Hello load, while Nat with its
    // native method is refused with rc 1.
    setUp("external_classes=y\n");
    MapRun r = run(true, "class", "-");
    assertEquals(r.toString(), 0, r.rc);
    assertTrue(r.toString(), r.out.contains("hi from archive class\ndone class\n"));
    r = run(true, "native", "-");
    assertEquals(r.toString(), 1, r.rc);
    assertTrue(r.toString(), r.out.contains("Only fully trusted classes can have native methods: Nat"));
  }

  /** The exclude entry was written with a trailing '/': a sibling sharing its prefix stays readable. */
  @Test
  public void excludePathCoversOnlyItsOwnTree() throws Exception
  {
    setUp("global_read=y\n");
    MapRun r = run(true, "read", secret + "x");
    assertEquals(r.toString(), 0, r.rc);
    assertTrue(r.toString(), r.out.contains("done read\n"));
  }

  /** The shell has no work folder; a blank [ExcludePaths] line is no entry. */
  @Test
  public void shellWithoutWorkFolderKeepsThePolicy() throws Exception
  {
    // The blank line sits in an [ExcludePaths] section before the one setUp() adds; with
    // global_read unset, reading secretx is refused but motprefs is not.
    setUp("[ExcludePaths]\n  \n");
    MapRun r = MapRun.java(inst, List.of(), "com.valralia.JSInterp.JS",
      "r = new java.io.FileReader(\"" + inst + "/etc/motprefs\"); r.close(); prt(\"read inst\");\n"
      + "r = new java.io.FileReader(\"" + secret + "x\"); prt(\"read other\");\n", "-S");
    assertTrue(r.toString(), r.out.contains("read inst\n"));
    assertFalse(r.toString(), r.out.contains("read other"));
  }

  @Test
  public void pathRules()
  {
    Path p = new Path("/a/b", false, true);
    assertTrue(p.isSubdir("/a/b"));
    assertTrue(p.isSubdir("/a/b/"));
    // The ".." parts are resolved first: /a/b/c/../d stays inside /a/b, while /a/b/../c and
    // /a/b/c/../../x leave it.
    assertTrue(p.isSubdir("/a/b/c/../d"));
    assertFalse(p.isSubdir("/a/bc"));
    assertFalse(p.isSubdir("/a"));
    assertFalse(p.isSubdir("/a/b/../c"));
    assertFalse(p.isSubdir("/a/b/c/../../x"));
    // Writes are allowed under tmp and wwwroot but not under etc or tmpx; deletes are allowed
    // under log but not under wwwroot.
    assertTrue(p.canWrite("/a/b/tmp/x"));
    assertTrue(p.canWrite("/a/b/wwwroot/x"));
    assertFalse(p.canWrite("/a/b/tmpx"));
    assertFalse(p.canWrite("/a/b/etc/x"));
    assertTrue(p.canDelete("/a/b/log/x"));
    assertFalse(p.canDelete("/a/b/wwwroot/x"));
  }
}
