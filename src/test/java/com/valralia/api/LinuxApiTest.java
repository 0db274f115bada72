/*
 * Runs scripted maps in a child JVM and checks what they report about the real Linux host against
 * what the test reads itself from /proc, uname, the JDK or its own fixtures. run() builds the
 * archive and args file under the temporary root and sets the work field. frame() then reads that
 * work folder's subframe.xml, so it only makes sense after a run. Each test prepares its fixtures
 * (files, a loopback HTTP server, a sleeping process, an rpm database, a policy file) and formats
 * their paths or values into the script. The jvm field carries extra JVM options into the next
 * run.
 */
package com.valralia.api;

import static com.valralia.api.MapApiTest.ARGS;
import static com.valralia.api.MapApiTest.xpath;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valralia.MapRun;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Unix APIs on this Linux host, each job run by a map under -sapi: files, host and system,
 * network, processes and programs, rpm packages, and the security checks under -S.
 */
public class LinuxApiTest
{
  /**
   * A fresh root per test, so inst, sub0 and maps are rebuilt by every run() and nothing leaks
   * between tests.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Set by each run() call and read afterwards by frame() and by the assertions on files in the
   * work folder; null before the first run.
   */
  File inst, work;
  /**
   * Extra options for the child JVM; empty unless a test replaces it before calling run(), as the
   * security manager test does.
   */
  List<String> jvm = List.of();

  /**
   * Runs script with -sapi (and option, if any) in the work folder sub0, the archive holding the
   * attachments (name/content pairs), env added to the child's environment.
   */
  MapRun run(Map<String, String> env, String option, String script, String... files) throws Exception
  {
    // The canonical root keeps the paths formatted into scripts in the same form as the paths the
    // child writes into the frame, which tests compare as strings.
    File root = tmp.getRoot().getCanonicalFile();
    inst = new File(root, "inst");
    new File(inst, "log").mkdirs();
    work = new File(root, "sub0");
    MapRun.write(new File(work, "args"), ARGS);
    // Tab-separated table of contents: a W record for the package and an M record for the primary
    // map, then one F record per attachment added in the loop.
    String toc = "W\tPackagecom.acme.demo\nM\t__PrimaryMap__.mcm\n";
    // Entries alternate name and content: two slots for the primary map plus one pair per
    // attachment, so files must hold an even count; with "emit.sh" and its body, files has length
    // 2 and entries length 4, filled at indexes 2 and 3.
    String[] entries = new String[files.length + 2];
    entries[0] = "__PrimaryMap__.mcm";
    entries[1] = MapRun.utf8(script);
    for (int i = 0; i < files.length; i += 2)
    {
      toc += "F\t" + files[i] + "\n";
      entries[i + 2] = files[i];
      entries[i + 3] = files[i + 1];
    }
    File mzp = MapRun.mzp(new File(root, "maps/com.acme.demo.mzp"), toc, entries);
    // The work folder is the last argument; an option such as -S is inserted in front of -sapi
    // rather than appended.
    List<String> args = new ArrayList<>(List.of("-sapi", "-mp", mzp.getPath(), work.getPath()));
    if (option != null)
      args.add(0, option);
    return MapRun.java(env, inst, jvm, "com.valralia.JSInterp.JS", null, args.toArray(new String[0]));
  }

  /**
   * Evaluates an XPath expression on work/subframe.xml and returns its string value, so a missing
   * node gives "" and a count(...) expression gives a number such as "1".
   */
  String frame(String path) throws Exception
  {
    return xpath(new File(work, "subframe.xml"), path);
  }

  static String read(File f) throws Exception
  {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  /** Runs a command in the test and gives its output, "" when it fails. */
  static String command(String... cmd) throws Exception
  {
    // Merging stderr makes error text part of the output; reading all of it before waitFor keeps
    // the child from blocking on a full pipe, and the trim lets the result be compared directly
    // with a map's printed value.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return p.waitFor() == 0 ? out.trim() : "";
  }

  @Test
  public void filesTheirPropertiesListingsCopiesAndDownloads() throws Exception
  {
    File data = tmp.newFolder("data");
    // The content is 6 + 5 + 6 = 17 bytes, the size_bytes value expected in File_Properties.
    File d = MapRun.write(new File(data, "d.txt"), "alpha\nbeta\ngamma\n");
    MapRun.write(new File(data, "rcs.c"), "/* $Id: rcs.c,v 1.1 2020/01/01 00:00:00 ann Exp $ */\n");
    new File(data, "sub").mkdir();
    // The CRC32 is computed here with the JDK and passed in as %2$d, so ComputeCRC32 and
    // CompareCRC32 are checked against an independent value.
    CRC32 crc = new CRC32();
    crc.update(Files.readAllBytes(d.toPath()));
    // Port 0 lets the system pick a free port on loopback; every path gets the same body, but only
    // /file.txt gets status 200 and anything else 404.
    HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.createContext("/", x -> {
      byte[] body = "payload\n".getBytes(StandardCharsets.UTF_8);
      x.sendResponseHeaders(x.getRequestURI().getPath().equals("/file.txt") ? 200 : 404, body.length);
      x.getResponseBody().write(body);
      x.close();
    });
    http.start();
    String url = "http://127.0.0.1:" + http.getAddress().getPort();
    MapRun r;
    try
    {
      // The script is formatted with %1$s as the data folder, %2$d as the CRC and %3$s as the
      // server URL; s.charAt(0) yields the char 'r' that FileExists takes as its operation and
      // records as FileOperation.
      r = run(Map.of(), null, """
        fa = mapi.GetApi("fileapi");
        mf = mapi.getMetaFrame();
        s = "r"; R = s.charAt(0);
        D = "%1$s";
        fa.FileExists(D + "/d.txt", R).log(mf);
        prt("exists " + mapi.CheckFileExists(D + "/d.txt") + " " + mapi.CheckFileExists(D)
          + " " + mapi.CheckFileExists(D + "/none"));
        fa.Head(D + "/d.txt", 2).log(mf);
        fa.Tail(D + "/d.txt", 1).log(mf);
        fa.ComputeCRC32(D + "/d.txt").log(mf);
        fa.CompareCRC32(D + "/d.txt", java.lang.Long.parseLong("%2$d")).log(mf);
        mapi.SetFileMode(D + "/d.txt", "640");
        prt("mode " + mapi.CheckFileMode(D + "/d.txt", "640") + " " + mapi.CheckFileMode(D + "/d.txt", "600"));
        mapi.GetFileProperties(D + "/d.txt", true);
        prt("copied " + mapi.CopyFile(D + "/d.txt", D + "/c.txt", false)
          + " moved " + mapi.MoveFile(D + "/c.txt", D + "/sub/m.txt", false)
          + " found " + mapi.FindFile("m.txt", D)
          + " deleted " + mapi.DeleteFile(D + "/sub/m.txt"));
        fa.DeleteDirectory(D + "/sub").log(mf);
        mapi.GetDirectoryListing(D, false);
        mapi.GetFile(D + "/d.txt", "txt");
        fa.ReadFileSystemProperties("/").log(mf);
        mapi.GetMountedFileSystems();
        fa.CheckDependencies("/bin/ls").log(mf);
        fa.GetPropertiesAndVersions(D + "/rcs.c").log(mf);
        prt("download " + mapi.CopyFileFromUrl("%3$s/file.txt", D + "/got.txt")
          + " " + mapi.CopyFileFromUrl("%3$s/none.txt", D + "/none.txt"));
        """.formatted(data, crc.getValue(), url));
    }
    finally
    {
      // Stopping in finally keeps the server from staying up when the run throws.
      http.stop(0);
    }
    assertEquals(r.toString(), 0, r.rc);
    // CheckFileExists reports 0 for the file, 1 for the directory and -1 for a missing path; the
    // mode line is true for 640, which was just set, and false for 600.
    r.assertLines("exists 0 1 -1", "mode true false", "copied true moved true found true deleted true",
      "download true false");
    assertEquals("r", frame("/SUBFRAME/FileExists[FilePath]/FileOperation"));
    assertEquals("", frame("/SUBFRAME/FileExists[FilePath]/@ISINTERESTING"));
    assertEquals("beta", frame("/SUBFRAME/Head/Line2"));
    assertEquals("gamma", frame("/SUBFRAME/Tail/Line3"));
    assertEquals(Long.toString(crc.getValue()), frame("/SUBFRAME/ComputeCRC32/CRC32"));
    assertEquals("The CRC Check succeeded", frame("/SUBFRAME/CompareCRC32/CRCCheck"));
    // The check against 600 is recorded as a MISMATCH entry that still carries the actual mode
    // 640.
    assertEquals("640", frame("/SUBFRAME/CheckFileMode[@ANNOTATION='MISMATCH']/actualMode"));
    assertEquals("640", frame("/SUBFRAME/File_Properties/mode"));
    assertEquals("17", frame("/SUBFRAME/File_Properties/size_bytes"));
    // c.txt was copied, then moved into sub as m.txt, found there and deleted, which leaves sub
    // empty for DeleteDirectory.
    assertEquals(data + "/sub/m.txt", frame("/SUBFRAME/FindFile/FindFile/file_Found/location"));
    assertFalse(new File(data, "sub").exists());
    String listing = frame("/SUBFRAME/GetDirectoryListing/txt");
    assertTrue(listing, listing.startsWith("MF1/0/ls"));
    // substring(6) drops the six characters of "MF1/0/", leaving the listing file's name inside
    // the work folder; the listing holds d.txt's full path on its own line.
    assertTrue(read(new File(work, listing.substring(6))).contains(d + "\n"));
    // GetFile copies the file into the work folder under its own name, so the two contents must
    // match.
    assertEquals("MF1/0/d.txt", frame("/SUBFRAME/getFile/txt"));
    assertEquals(read(d), read(new File(work, "d.txt")));
    assertEquals("/", frame("/SUBFRAME/file_System_Properties/mount_point"));
    assertEquals("proc", frame("/SUBFRAME/File_System_Information/fileSystem[mount_point='/proc']/type"));
    assertEquals("1", frame("count(/SUBFRAME/Check_Dependencies/*[starts-with(name(), 'link_')][. = 'libc.so.6'])"));
    assertEquals("$Id: rcs.c,v 1.1 2020/01/01 00:00:00 ann Exp $", frame("/SUBFRAME/FileVersionInfo/version_1"));
    assertEquals("payload\n", read(new File(data, "got.txt")));
    // The second download got a 404, so its WebServerMessage contains the status code.
    assertTrue(frame("/SUBFRAME/CopyFileFromUrl[2]/WebServerMessage").contains(" 404 "));
  }

  @Test
  public void hostAndSystemInformation() throws Exception
  {
    // MAPTEST_VAR is added only to the child's environment; LinuxKernelApi is built directly on
    // mapi rather than obtained through GetApi.
    MapRun r = run(Map.of("MAPTEST_VAR", "from the test"), null, """
      mapi.GetHostInfo();
      sa = mapi.GetApi("systemapi");
      prt("set " + sa.GetEnvironmentVariable("MAPTEST_VAR") + ", unset " + sa.GetEnvironmentVariable("MAPTEST_UNSET"));
      ka = new com.valralia.api.unix.LinuxKernelApi(mapi);
      ka.GetKernelParameter("kernel.ostype").log(mapi.getMetaFrame());
      t = java.lang.System.currentTimeMillis();
      sa.Sleep(1);
      prt("slept " + (java.lang.System.currentTimeMillis() - t >= 1000));
      prt("hardware scan " + mapi.GetApi("hwapi").getHardwareScan());
      """);
    assertEquals(r.toString(), 0, r.rc);
    r.assertLines("set from the test, unset *", "slept true", "hardware scan true");
    assertEquals("Linux", frame("/SUBFRAME/host/os"));
    // The expected host values come from the kernel's own files and from uname.
    assertEquals(read(new File("/proc/sys/kernel/hostname")).trim(), frame("/SUBFRAME/host/machineName"));
    String release = read(new File("/proc/sys/kernel/osrelease")).trim();
    assertEquals(release, frame("/SUBFRAME/host/OS_Release"));
    // majorVersion is the release up to its first dot, e.g. "6.1.0" gives "6".
    assertEquals(release.substring(0, release.indexOf('.')), frame("/SUBFRAME/host/majorVersion"));
    assertEquals(command("uname", "-m"), frame("/SUBFRAME/host/Machine"));
    assertTrue(Integer.parseInt(frame("/SUBFRAME/host/processorCount")) > 0);
    assertTrue(Long.parseLong(frame("/SUBFRAME/host/totalPhysicalMemory")) > 0);
    // hostID comes from HostId=host1 in the args file.
    assertEquals("host1", frame("/SUBFRAME/host/hostID"));
    assertTrue(frame("/SUBFRAME/host/ipAddress").endsWith("127.0.0.1"));
    assertEquals("Linux", frame("/SUBFRAME/Kernel_Parameter/value"));
  }

  @Test
  public void networkInterfacesAndNis() throws Exception
  {
    MapRun r = run(Map.of(), null, """
      mapi.GetNetworkInterfaceInfo();
      na = mapi.GetApi("networkapi");
      prt("nis [" + na.GetNISDomain() + "] [" + na.GetNISDomainServer() + "]");
      """);
    assertEquals(r.toString(), 0, r.rc);
    // without NIS, domainname prints the kernel's "(none)" and ypwhich fails
    r.assertLines("nis [" + command("domainname") + "] [" + command("ypwhich") + "]");
    String lo = "/SUBFRAME/Network_Interfaces/network_interface[Name='lo']/";
    // Loopback is expected with exactly these flags and MTU, and with no broadcast address.
    assertEquals("UP,LOOPBACK,RUNNING", frame(lo + "Flags"));
    assertEquals("65536", frame(lo + "Mtu"));
    assertEquals("127.0.0.1", frame(lo + "IPAddress"));
    assertEquals("255.0.0.0", frame(lo + "Subnet_Mask"));
    assertEquals("0", frame("count(" + lo + "Broadcast_Address)"));
    List<String> names = new ArrayList<>();
    // For each interface the JDK gives a broadcast address for, the map's IPAddress and
    // Broadcast_Address must match. frame returns the first match, so one address per interface is
    // compared.
    for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces()))
    {
      names.add(n.getName());
      for (InterfaceAddress a : n.getInterfaceAddresses())
        if (a.getBroadcast() != null)
        {
          String nic = "/SUBFRAME/Network_Interfaces/network_interface[Name='" + n.getName() + "']/";
          assertEquals(a.getAddress().getHostAddress(), frame(nic + "IPAddress"));
          assertEquals(a.getBroadcast().getHostAddress(), frame(nic + "Broadcast_Address"));
        }
    }
    // Every interface the JDK lists must appear exactly once in the map's list.
    for (String name : names)
      assertEquals(name, "1", frame("count(/SUBFRAME/Network_Interfaces/network_interface[Name='" + name + "'])"));
  }

  @Test
  public void processesAndPrograms() throws Exception
  {
    ProcessBuilder pb = new ProcessBuilder("sleep", "30");
    // With an emptied environment, MARK is the only variable the sleeper has, so
    // GetProcessEnvironment has a known value to find.
    pb.environment().clear();
    pb.environment().put("MARK", "in the sleeper");
    Process sleeper = pb.start();
    long pid = sleeper.pid();
    // a child left running writes after the time limit has ended the program
    MapRun.write(new File(tmp.getRoot(), "late.sh"), "(sleep 2; echo late) &\nexec sleep 30\n");
    MapRun r;
    boolean ended;
    try
    {
      // The script receives %1$d as the sleeper's pid and %2$s as the canonical temporary root;
      // emit.sh is attached to the archive and prints a block between the BEGIN and END markers.
      r = run(Map.of(), null, """
        mf = mapi.getMetaFrame();
        ra = mapi.GetApi("rtapi");
        mapi.GetProcessList();
        prt("environment " + ra.GetProcessEnvironment(%1$d, "MARK"));
        prt("TERM " + ra.signalProcess(%1$d, "TERM") + ", KILL " + ra.signalProcess(%1$d, "KILL"));
        mapi.RunAttachedProgramToXML("emit.sh", 10, "Users", "BEGIN", "END", null, " ").log(mf);
        mapi.RunProgramToXML("/bin/false", 10, "False", "BEGIN", "END", null, " ").log(mf);
        prt("synchronously " + mapi.RunProgramSynchronously("/bin/echo run here", 10)
          + " " + mapi.RunProgramSynchronously("/bin/ls %2$s/none", 10));
        prt("asynchronously " + mapi.RunProgramAsynchronously("echo later > %2$s/async.out"));
        prt("timed out " + mapi.RunProgramSynchronously("/bin/sh %2$s/late.sh", 1));
        """.formatted(pid, tmp.getRoot().getCanonicalPath()),
        "emit.sh", "#!/bin/sh\necho 'BEGIN user'\necho 'login root'\necho 'uid 0'\necho END\n");
      // Waiting up to 10 s confirms that the KILL sent by the map ended the sleeper;
      // destroyForcibly in finally ends it if the run failed first.
      ended = sleeper.waitFor(10, TimeUnit.SECONDS);
    }
    finally
    {
      sleeper.destroyForcibly();
    }
    assertEquals(r.toString(), 0, r.rc);
    r.assertLines("environment in the sleeper", "TERM false, KILL true", "synchronously true false",
      "asynchronously true", "timed out false");
    assertTrue(ended);
    // 137 is 128 plus signal 9, the exit value of a process ended by KILL.
    assertEquals(137, sleeper.exitValue());
    assertEquals("sleep", frame("/SUBFRAME/GetProcessList/process[pid='" + pid + "']/name"));
    // The lines between BEGIN and END became a user entity named by the third argument, Users,
    // with one field per line.
    assertEquals("root", frame("/SUBFRAME/Users/user/login"));
    assertEquals("0", frame("/SUBFRAME/Users/user/uid"));
    assertEquals("OPERATION_FAILED", frame("/SUBFRAME/False/@ANNOTATION"));
    String out = frame("/SUBFRAME/Run_Command_Synchronously/txt");
    assertTrue(out, out.startsWith("MF1/0/pgmstdout"));
    assertEquals("run here\n", read(new File(work, out.substring(6))));
    // ls on a missing path exits with 2, which the map records as NON_ZERO_EXIT_CODE together with
    // a stderr file.
    String failed = "/SUBFRAME/RunProgramSynchronously[@ANNOTATION='NON_ZERO_EXIT_CODE']/";
    assertEquals("2", frame(failed + "exit_code"));
    String err = frame(failed + "standard_error/stderr/txt");
    assertTrue(err, err.startsWith("MF1/0/pgmstderr"));
    assertTrue(read(new File(work, err.substring(6))).contains("No such file"));
    File async = new File(tmp.getRoot(), "async.out");
    // RunProgramAsynchronously returns before the shell writes, so the test polls up to 50 × 100
    // ms = 5 s for async.out to become non-empty.
    for (int i = 0; i < 50 && async.length() == 0; i++)
      Thread.sleep(100);
    assertEquals("later\n", read(async));
  }

  @Test
  public void installedRpmPackages() throws Exception
  {
    File root = tmp.newFolder("rpm");
    // A noarch package with one 6-byte file ("hello\n"), which is the size expected later from the
    // package list.
    File spec = MapRun.write(new File(root, "fakepkg.spec"), """
      Name: fakepkg
      Version: 1.2
      Release: 3
      Summary: test package
      License: none
      Group: Test/Tools
      Vendor: Acme
      Obsoletes: oldfake
      BuildArch: noarch
      %description
      test
      %install
      mkdir -p %{buildroot}/opt/fakepkg
      echo hello > %{buildroot}/opt/fakepkg/readme.txt
      %files
      /opt/fakepkg/readme.txt
      """);
    File db = new File(root, "db");
    // command returns "" on failure, so non-empty rpmbuild output stands for a built package.
    assertTrue(command("rpmbuild", "-bb", "--define", "_topdir " + root + "/top", spec.getPath()).length() > 0);
    assertTrue(command("rpm", "--dbpath", db.getPath(), "--initdb").isEmpty());
    // --justdb records the package in the private database without writing its files, and --nodeps
    // skips dependency checks.
    command("rpm", "--dbpath", db.getPath(), "-i", "--nodeps", "--justdb",
      root + "/top/RPMS/noarch/fakepkg-1.2-3.noarch.rpm");
    // the command table's rpm reads its database path from the macros in $HOME
    File home = new File(root, "home");
    MapRun.write(new File(home, ".rpmmacros"), "%_dbpath " + db + "\n");
    MapRun r = run(Map.of("HOME", home.getPath()), null, """
      mf = mapi.getMetaFrame();
      ca = mapi.GetApi("confapi");
      mapi.GetInstalledPackagesList();
      mapi.GetInstalledPackageInfo("fakepkg");
      prt("installed " + mapi.CheckPackageInstalled("fakepkg") + " " + mapi.CheckPackageInstalled("nosuch"));
      ca.GetInstalledBundlesList().log(mf);
      prt("patches " + mapi.GetInstalledPatchList());
      """);
    assertEquals(r.toString(), 0, r.rc);
    r.assertLines("installed true false", "patches false");
    String pkg = "/SUBFRAME/installed_Packages/package/";
    // Name, version, size, group, vendor and obsoletes are checked against the spec, in this
    // order.
    assertArrayEquals(new String[] { "fakepkg", "1.2", "6", "Test/Tools", "Acme", "oldfake" },
      new String[] { frame(pkg + "name"), frame(pkg + "version"), frame(pkg + "size"), frame(pkg + "group"),
        frame(pkg + "vendor"), frame(pkg + "obsoletes") });
    assertEquals("/opt/fakepkg/readme.txt", frame("/SUBFRAME/Package_fakepkg_Info/file_1"));
    assertEquals("NOT_FOUND", frame("/SUBFRAME/IsPackageInstalled[name='nosuch']/@ANNOTATION"));
    // The bundle list reports the package's group as the bundle name.
    assertEquals("Test/Tools", frame("/SUBFRAME/bundles/bundle/name"));
    assertEquals("NOT_IMPLEMENTED", frame("/SUBFRAME/installed_Patches/@ANNOTATION"));
  }

  /** Under -S with the given native access: an excluded path, an allowed one, a native call. */
  MapRun sandboxed(String jdirect, File secret) throws Exception
  {
    // The policy file goes into inst/etc under the same canonical root that run() then uses. It
    // allows reading everywhere, sets native access to jdirect, and excludes the secret folder and
    // /dev/pts.
    MapRun.write(new File(tmp.getRoot().getCanonicalFile(), "inst/etc/motprefs"),
      "[Security]\nglobal_read=y\nglobal_jdirect=" + jdirect + "\n[ExcludePaths]\n" + secret + "\n/dev/pts\n");
    // Under -S the script checks an excluded file, the excluded path, the args file in the work
    // folder (argv.get(1)), the process list and mounts, and prints whether native access is
    // allowed.
    return run(Map.of(), "-S", """
      fa = mapi.GetApi("fileapi");
      mf = mapi.getMetaFrame();
      s = "r"; R = s.charAt(0);
      fa.FileExists("%1$s/key", R).log(mf);
      fa.IsPathExcluded("%1$s/key", R).log(mf);
      fa.IsPathExcluded(com.valralia.JSInterp.JS.argv.get(1) + "/args", R).log(mf);
      mapi.GetProcessList();
      mapi.GetMountedFileSystems();
      prt("native access " + new com.valralia.api.unix.SecurityApi(mapi).IsNativeAccessAllowed());
      """.formatted(secret));
  }

  @Test
  public void excludedPathsAndNativeAccessFollowThePolicy() throws Exception
  {
    File secret = tmp.newFolder("secret").getCanonicalFile();
    MapRun.write(new File(secret, "key"), "k");
    // With native access off, the process list is refused and empty, and the excluded file is
    // refused.
    MapRun r = sandboxed("n", secret);
    assertEquals(r.toString(), 0, r.rc);
    r.assertLines("native access false");
    assertEquals("SECURITY_VIOLATION", frame("/SUBFRAME/FileExists/@ANNOTATION"));
    assertEquals("SECURITY_VIOLATION_PATH_EXCLUDED", frame("/SUBFRAME/IsPathExcluded[1]/@ANNOTATION"));
    // The args file in the work folder is not excluded, so its entry carries no annotation.
    assertEquals("", frame("/SUBFRAME/IsPathExcluded[2]/@ANNOTATION"));
    assertEquals("SECURITY_VIOLATION", frame("/SUBFRAME/GetProcessList/@ANNOTATION"));
    assertEquals("0", frame("count(/SUBFRAME/GetProcessList/process)"));

    // With native access on, the process list succeeds but the excluded file is still refused, so
    // exclusion does not depend on native access.
    r = sandboxed("y", secret);
    assertEquals(r.toString(), 0, r.rc);
    r.assertLines("native access true");
    assertEquals("SECURITY_VIOLATION", frame("/SUBFRAME/FileExists/@ANNOTATION"));
    assertEquals("", frame("/SUBFRAME/GetProcessList/@ANNOTATION"));
    assertTrue(Integer.parseInt(frame("count(/SUBFRAME/GetProcessList/process)")) > 0);
    // the excluded mount point /dev/pts fails the list, which keeps the file systems before it
    assertEquals("proc", frame("/SUBFRAME/File_System_Information/fileSystem[mount_point='/proc']/type"));
  }

  @Test
  public void aStandardSecurityManagerLeavesTheDefaultFlags() throws Exception
  {
    // A policy granting every permission lets the child run under the standard security manager
    // without being refused anything.
    File policy = MapRun.write(new File(tmp.getRoot(), "all.policy"),
      "grant { permission java.security.AllPermission; };\n");
    // The double equals sign makes this file the only policy in force; jvm must be set before
    // run() to reach the child.
    jvm = List.of("-Djava.security.manager", "-Djava.security.policy==" + policy);
    MapRun r = run(Map.of(), null,
      "prt(\"native access \" + new com.valralia.api.unix.SecurityApi(mapi).IsNativeAccessAllowed());\n"
      + "prt(\"exists \" + mapi.CheckFileExists(\"/etc/hosts\") + \" \" + (mapi.GetApi(\"fileapi\").getFileMode(\"/etc/hosts\") > 0));\n");
    assertEquals(r.toString(), 0, r.rc);
    // Without -S, native access keeps its default true and file checks work normally.
    r.assertLines("native access true", "exists 0 true");
  }
}
