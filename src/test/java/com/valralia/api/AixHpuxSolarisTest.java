/*
 * Drives the AIX, HP-UX and Solaris variants of the map API on a Linux host and checks the XML
 * they write to subframe.xml. Each test first saves canned command output with save, and may link
 * files or commands to absolute paths with place. It then calls run once, which writes the start
 * and stop maps, packs the script into a map and starts the interpreter with stubs/bin ahead of
 * the PATH. Assertions read the returned subframe file with XPath from MapApiTest. Every path that
 * place creates is recorded in placed and deleted by unplace after the test.
 */
package com.valralia.api;

import static com.valralia.api.MapApiTest.xpath;
import static org.junit.Assert.assertEquals;

import com.valralia.MapRun;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Unix APIs of AIX, HP-UX and Solaris, run by maps on this Linux host: a start map sets
 * MapApi.osName before the first API class loads, so the OS's classes and command table are used;
 * the OS's commands are the stand-ins of stubs/bin, first on the PATH, printing what this test
 * saves in the folder STANDIN_DATA. Commands and files the tables name by absolute path are linked
 * there for the run (as root).
 */
public class AixHpuxSolarisTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Folder of saved command outputs, new for each test. Its path reaches the run as STANDIN_DATA.
   */
  File data;
  /**
   * Topmost new folder, or the link itself, for each place call. unplace deletes each of them with
   * everything beneath it.
   */
  List<Path> placed = new ArrayList<>();

  @Before
  public void folders() throws Exception
  {
    data = tmp.newFolder("data");
  }

  /** Saves the output of a command line for the stand-ins (a "/" is written as "%"). */
  void save(String commandLine, String output) throws Exception
  {
    // The whole command line becomes the file name, so "lslpp -Lc" is saved under that exact name
    // and "dump -Hv /bin/ls" as "dump -Hv %bin%ls". A saved line must therefore match the command
    // the API runs character for character.
    MapRun.write(new File(data, commandLine.replace('/', '%')), output);
  }

  /** Links the absolute path to target, making its folders; after the test they are removed. */
  void place(String path, File target) throws Exception
  {
    // top starts as the link itself, so if the parent folder already exists only the link is
    // removed later.
    Path link = Path.of(path), top = link;
    // Walks up until it reaches a folder that exists. For /usr/sam/lbin/getkinfo on a host with
    // only /usr, top ends at /usr/sam, the highest folder this call creates.
    for (Path dir = link.getParent(); !Files.exists(dir); dir = dir.getParent())
      top = dir;
    Files.createDirectories(link.getParent());
    // Callers pass absolute files, so the link resolves from any folder. Files.createSymbolicLink
    // throws if something already sits at path.
    Files.createSymbolicLink(link, target.toPath());
    placed.add(top);
  }

  @After
  public void unplace() throws Exception
  {
    // As an @After method this runs even when the test failed, so the links do not outlive the
    // test.
    for (Path top : placed)
      try (var paths = Files.walk(top))
      {
        // Reverse order puts every path before its parent folder, so each folder is already empty
        // when it is deleted. Files.walk does not follow the link, so only the link goes and its
        // target file is kept.
        for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator)
          Files.delete(p);
      }
  }

  /** Runs script as the primary map with -sapi as on os, and returns the subframe file. */
  File run(String os, String script) throws Exception
  {
    // The folder names are fixed, so run can be called only once per test.
    // TemporaryFolder.newFolder throws when a folder of that name already exists.
    File inst = tmp.newFolder("inst"), work = tmp.newFolder("sub0");
    // The work folder gets the same args text that MapApiTest uses, since BeginMap is given the
    // interpreter's argv.
    MapRun.write(new File(work, "args"), MapApiTest.ARGS);
    // os is pasted between double quotes in the script, so it must not contain a quote. mapi is
    // left as a global that both the primary map and the stop map use.
    MapRun.write(new File(inst, "start.mcm"), "com.valralia.api.MapApi.osName = \"" + os + "\";\n"
      + "mapi = com.valralia.api.MapApi.Create();\n"
      + "mapi.BeginMap(com.valralia.JSInterp.JS.argv[0], com.valralia.JSInterp.JS.argv[1]);\n");
    MapRun.write(new File(inst, "stop.mcm"), "mapi.EndMap();\n");
    // Every script starts with mf bound to the metaframe, and its log(mf) calls write into that
    // frame.
    File mzp = MapRun.map(tmp.newFolder("maps"), "mf = mapi.getMetaFrame();\n" + script);
    // stubs/bin is resolved against the test's working directory, so the tests must run from the
    // project folder. Putting it first makes its commands win over the host's commands of the same
    // name.
    Map<String, String> env = Map.of("PATH", new File("stubs/bin").getAbsolutePath() + ":" + System.getenv("PATH"),
      "STANDIN_DATA", data.getPath());
    // -sa and -so are given inst + "/start" and "/stop" without the .mcm ending of the files
    // written above. The work folder comes last, where args sits and subframe.xml is later read.
    MapRun r = MapRun.java(env, inst, List.of(), "com.valralia.JSInterp.JS", null, "-sapi", "-sa", inst + "/start",
      "-so", inst + "/stop", "-mp", mzp.getPath(), work.getPath());
    assertEquals(r.toString(), 0, r.rc);
    return new File(work, "subframe.xml");
  }

  /** Map lines logging result/value: the expression that follows, then ");\nx.log(mf);". */
  static final String RESULT = "x = new com.valralia.api.XMLEntity(\"result\");\nx.AddAttribute(\"value\", \"\" + ";

  /**
   * Header line of the colon-separated lslpp listing, one column name per field. Every saved lslpp
   * -Lc output starts with it.
   */
  static final String LSLPP = "#Package Name:Fileset:Level:State:PTF Id:Fix State:Type:Description:Destination Dir.:"
    + "Uninstaller:Message Catalog:Message Set:Message Number:Parent:Automatic:EFIX Locked:Install Path:Build Date\n";
  static final String TCPCLIENT = "bos.net:bos.net.tcp.client:7.2.5.1: :U812345:C:F:TCP/IP Client Support: : : : : : :0:0:/:2045\n";

  @Test
  public void aixInstalledSoftware() throws Exception
  {
    // The full listing has four rows. xlC.rte's row ends right after its description, and rpm.rte
    // has type R where the others have F.
    save("lslpp -Lc", LSLPP + TCPCLIENT + "xlC.rte:xlC.rte:16.1.0.0::::F:XL C Runtime\n"
      + "bos.rte:bos.rte:7.2.5.0: : :C:F:Base Operating System Runtime: : : : : : :0:0:/:2045\n"
      + "rpm.rte:rpm.rte:4.13.0.1: : :C:R:RPM Package Manager: : : : : : :0:0:/:\n");
    save("lslpp -Lc bos.net.tcp.client", LSLPP + TCPCLIENT);
    save("lslpp -Lc rpm.rte", LSLPP + "rpm.rte:rpm.rte:4.13.0.1: : :C:R:RPM Package Manager: : : : : : :0:0:/:\n");
    save("lslpp -fc bos.rte", "#Path:Fileset:File\n/usr/lib/objrepos:bos.rte:/usr/bin/ls\n/usr/lib/objrepos:bos.rte:/usr/bin/cat\n");
    File frame = run("AIX", "mapi.GetApi(\"confapi\").GetInstalledBundlesList().log(mf);\n"
      + "mapi.GetInstalledPackagesList();\nmapi.GetInstalledPatchList();\nmapi.GetInstalledPackageInfo(\"bos.rte\");\n"
      + "mapi.CheckPackageInstalled(\"bos.net.tcp.client\");\nmapi.CheckPackageInstalled(\"nosuch\");\n"
      + "mapi.CheckPatchInstalled(\"bos.net.tcp.client\");\n"
      + RESULT + "mapi.GetApi(\"confapi\").isPatchInstalled(\"rpm.rte\"));\nx.log(mf);\n");
    // Only the three named bundles are counted, so the check holds whether or not xlC.rte also
    // makes a bundle.
    assertEquals("3", xpath(frame, "count(/SUBFRAME/bundles/bundle[name='bos.net' or name='bos.rte' or name='rpm.rte'])"));
    // XPath's concat takes the first node of each set, so //package/description is the first
    // package's description in document order.
    assertEquals("bos.net 7.2.5.1 TCP/IP Client Support", xpath(frame, "concat(/SUBFRAME/packages/package[name="
      + "'bos.net.tcp.client']/package, ' ', //package[name='bos.net.tcp.client']/version, ' ', //package/description)"));
    // Three package elements are expected from the four rows of the full listing.
    assertEquals("3", xpath(frame, "count(/SUBFRAME/packages/package)"));
    // The TCP/IP fileset comes first with its PTF id U812345 and bos.rte second, the same order as
    // in the listing.
    assertEquals("bos.net.tcp.client U812345 bos.rte", xpath(frame, "concat(/SUBFRAME/patches/patch[1]/name, ' ', "
      + "/SUBFRAME/patches/patch[1]/ptf, ' ', /SUBFRAME/patches/patch[2]/name)"));
    assertEquals("2", xpath(frame, "count(/SUBFRAME/patches/patch)"));
    // file_2 is the second path in the lslpp -fc output. file_count is 2, one for each row after
    // the header.
    assertEquals("/usr/bin/cat 2", xpath(frame, "concat(/SUBFRAME/Package_Info/file_2, ' ', /SUBFRAME/Package_Info/file_count)"));
    assertEquals("", xpath(frame, "/SUBFRAME/IsPackageInstalled[name='bos.net.tcp.client']/@ANNOTATION"));
    // nosuch has no saved lslpp output and is marked NOT_FOUND, while the installed fileset
    // carries no annotation value.
    assertEquals("NOT_FOUND", xpath(frame, "/SUBFRAME/IsPackageInstalled[name='nosuch']/@ANNOTATION"));
    assertEquals("U812345", xpath(frame, "/SUBFRAME/IsPatchInstalled/patch/ptf"));
    // rpm.rte is installed, yet isPatchInstalled returns false for it.
    assertEquals("false", xpath(frame, "/SUBFRAME/result/value"));
  }

  @Test
  public void aixTunables() throws Exception
  {
    // The no -a lines are right-aligned name = value pairs. The single-tunable query has its own
    // saved output.
    save("no -a", "           tcp_recvspace = 16384\n           tcp_sendspace = 16384\n                 thewall = 1048576\n");
    save("no -o tcp_sendspace", "tcp_sendspace = 16384\n");
    // An empty parameter name asks for every tunable, a given name for just that one. nosuch has
    // no saved output.
    File frame = run("AIX", "mapi.GetDriverConfigInfo(\"\", \"\");\nmapi.GetDriverConfigInfo(\"\", \"tcp_sendspace\");\n"
      + "mapi.GetDriverConfigInfo(\"\", \"nosuch\");\n"
      + "new com.valralia.api.unix.AixKernelApi(mapi).GetKernelTunables().log(mf);\n");
    // GetDriverConfigInfo[1] is the all-tunables call, with one param for each of the three no -a
    // lines.
    assertEquals("3", xpath(frame, "count(/SUBFRAME/GetDriverConfigInfo[1]/param)"));
    assertEquals("1048576", xpath(frame, "/SUBFRAME/GetDriverConfigInfo[1]/param[parameter='thewall']/value"));
    assertEquals("16384", xpath(frame, "/SUBFRAME/GetDriverConfigInfo[parameter='tcp_sendspace']/value"));
    assertEquals("NOT_FOUND", xpath(frame, "/SUBFRAME/GetDriverConfigInfo[parameter='nosuch']/@ANNOTATION"));
    // the values come from the native library, which reads Linux's /proc/sys here
    assertEquals("maxbuf maxmbuf maxuproc maxpout minpout", xpath(frame, "concat(name(/SUBFRAME/kernel_parameters/*[1]), ' ', "
      + "name(//kernel_parameters/*[2]), ' ', name(//kernel_parameters/*[3]), ' ', name(//kernel_parameters/*[4]), ' ', "
      + "name(//kernel_parameters/*[5]))"));
  }

  @Test
  public void aixFileSystemsAndDependencies() throws Exception
  {
    // The lsfs -c output has a header line and a blank line between its two rows. The second row,
    // /tmp on /dev/hd3, is the one checked below.
    save("lsfs -c", "#MountPoint:Device:Vfs:Nodename:Type:Size:Options:AutoMount:Acct\n"
      + "/:/dev/hd4:jfs2::bootfs:2097152:rw:yes:no\n\n/tmp:/dev/hd3:jfs2::bootfs:2097152:rw:yes:no\n");
    // In the import strings, index 0 holds only the search path /usr/lib:/lib, while indexes 1 and
    // 2 name libc.a and libcrypt.a with member shr.o.
    save("dump -Hv /bin/ls", "\n/bin/ls:\n\n                        ***Loader Section***\n"
      + "VERSION#         #SYMtableENT     #RELOCent        LENidSTR\n"
      + "0x00000001       0x0000003f       0x00000091       0x00000044\n\n"
      + "                        ***Import File Strings***\n"
      + "INDEX  PATH                          BASE                MEMBER\n0      /usr/lib:/lib\n"
      + "1                                    libc.a              shr.o\n"
      + "2                                    libcrypt.a          shr.o\n");
    File frame = run("AIX", "f = mapi.GetApi(\"fileapi\");\nf.GetMountedFileSystemNames().log(mf);\n"
      + "mapi.GetMountedFileSystems();\nf.CheckDependencies(\"/bin/ls\").log(mf);\n");
    assertEquals("/dev/hd3 /tmp jfs2", xpath(frame, "concat(/SUBFRAME/File_System_Names/fileSystem[2]/name, ' ', "
      + "/SUBFRAME/File_System_Names/fileSystem[2]/mount_point, ' ', /SUBFRAME/File_System_Names/fileSystem[2]/type)"));
    // each file system with the properties of its mount point (from this host)
    assertEquals("true", xpath(frame, "/SUBFRAME/File_System_Information/fileSystem[name='/dev/hd4']/kbytes_capacity > 0"));
    // library_1 and library_2 are the two named imports. The count of 3 covers them plus one more
    // child of Check_Dependencies.
    assertEquals("libc.a libcrypt.a 3", xpath(frame, "concat(/SUBFRAME/Check_Dependencies/library_1, ' ', "
      + "/SUBFRAME/Check_Dependencies/library_2, ' ', count(/SUBFRAME/Check_Dependencies/*))"));
  }

  /**
   * Attribute options shared by the swlist listings. They are spliced into the saved command
   * lines, which must equal what the API runs.
   */
  static final String SWLIST = " -a size -a revision -a install_date -a install_source -a title";

  @Test
  public void hpuxInstalledSoftware() throws Exception
  {
    // Lines starting with "#" are comments. Each row gives name, size, revision, install date,
    // source and title, in the order of the -a options.
    save("swlist -l bundle" + SWLIST, "# Initializing...\n#\n# Bundle(s):\n\n"
      + "  HPUXBase64  812345  B.11.11  200301150930.12  host1:/var/depot  HP-UX 64-bit Base OS\n"
      + "  PHCO_23456  1024  1.0  200301150930.12  host1:/var/depot  patch bundle\n");
    // Products and filesets are listed together. A dotted name such as OS-Core.CORE-KRN belongs
    // under the product before the dot, and Perl.RUN.LIB.MAN nests three levels below Perl.
    save("swlist -l product -l fileset" + SWLIST, "# Initializing...\n"
      + "  OS-Core  512000  B.11.11  200301150930.12  host1:/var/depot  Core HP-UX\n"
      + "  OS-Core.CORE-KRN  409600  B.11.11  200301150930.12  host1:/var/depot  Core Kernel Files\n"
      + "  PHCO_12345  2048  1.0  200302011200.00  host1:/var/depot  libc cumulative patch\n"
      + "  PHCO_12345.CORE-SHLIBS  2048  1.0  200302011200.00  host1:/var/depot  libc patch fileset\n"
      + "  Perl  4096  5.8  200302011200.00  host1:/var/depot  Perl\n  Perl.RUN.LIB  1024  5.8  200302011200.00  host1:/var/depot  "
      + "Perl library\n  Perl.RUN.LIB.MAN  512  5.8  200302011200.00  host1:/var/depot  Perl library pages\n");
    save("swlist -l product" + SWLIST, "  OS-Core  512000  B.11.11  200301150930.12  host1:/var/depot  Core HP-UX\n"
      + "  PHCO_12345  2048  1.0  200302011200.00  host1:/var/depot  libc cumulative patch\n");
    // The second file line has no size column; it is checked below.
    save("swlist -l file -a size -a mode -a owner -a group OS-Core", "# OS-Core  B.11.11  Core HP-UX\n"
      + "  OS-Core.CORE-KRN: /stand/vmunix  20971520  0755  bin  bin\n  OS-Core.CORE-KRN: /usr/conf  0555  bin  bin\n");
    save("swlist -l product OS-Core", "  OS-Core  B.11.11  Core HP-UX\n");
    save("swlist -l product PHCO_12345", "  PHCO_12345  1.0  libc cumulative patch\n");
    File frame = run("HPUX", "mapi.GetApi(\"confapi\").GetInstalledBundlesList().log(mf);\n"
      + "mapi.GetInstalledPackagesList();\nmapi.GetInstalledPatchList();\nmapi.GetInstalledPackageInfo(\"OS-Core\");\n"
      + "mapi.CheckPackageInstalled(\"OS-Core\");\nmapi.CheckPackageInstalled(\"nosuch\");\n"
      + "mapi.CheckPatchInstalled(\"PHCO_12345\");\nmapi.CheckPatchInstalled(\"PHCO_99999\");\n");
    // Only HPUXBase64 is expected as a bundle, so the PHCO_23456 row is not counted.
    assertEquals("HPUXBase64 B.11.11 host1:/var/depot 1", xpath(frame, "concat(/SUBFRAME/bundles/bundle/name, ' ', "
      + "/SUBFRAME/bundles/bundle/version, ' ', /SUBFRAME/bundles/bundle/media_URL, ' ', count(/SUBFRAME/bundles/bundle))"));
    // The fileset element is named by the part after the product, CORE-KRN, and keeps its own size
    // and title.
    assertEquals("Core HP-UX CORE-KRN 409600 Core Kernel Files", xpath(frame, "concat(/SUBFRAME/packages/package/description, ' ', "
      + "/SUBFRAME/packages/package/package/name, ' ', //package/package/size, ' ', //package/package/description)"));
    // PHCO_12345 becomes a patch rather than a package, leaving OS-Core and Perl as the two
    // packages.
    assertEquals("2 PHCO_12345", xpath(frame, "concat(count(/SUBFRAME/packages/package), ' ', /SUBFRAME/patches/patch/name)"));
    // RUN has no row of its own, only the path Perl.RUN.LIB, so its size is 0. LIB keeps its own
    // title and holds MAN.
    assertEquals("RUN 0 Perl library MAN", xpath(frame, "concat(//package[name='Perl']/package/name, ' ', //package[name='RUN']/size, "
      + "' ', //package[name='LIB']/description, ' ', //package[name='LIB']/package/name)"));
    assertEquals("1", xpath(frame, "count(/SUBFRAME/patches/patch)"));
    // With the size column missing, /usr/conf still gets mode 0555 and a size of 0.
    assertEquals("/stand/vmunix 20971520 0555 0", xpath(frame, "concat(/SUBFRAME/Package_Info/installedFile[1]/name, ' ', "
      + "//installedFile[1]/size, ' ', //installedFile[2]/mode, ' ', //installedFile[2]/size)"));
    assertEquals("", xpath(frame, "/SUBFRAME/IsPackageInstalled[name='OS-Core']/@ANNOTATION"));
    assertEquals("NOT_FOUND", xpath(frame, "/SUBFRAME/IsPackageInstalled[name='nosuch']/@ANNOTATION"));
    // Patches are looked up through swlist -l product with the patch name. PHCO_99999 has no saved
    // output and is expected as NOT_FOUND.
    assertEquals("", xpath(frame, "/SUBFRAME/IsPatchInstalled[name='PHCO_12345']/@ANNOTATION"));
    assertEquals("NOT_FOUND", xpath(frame, "/SUBFRAME/IsPatchInstalled[name='PHCO_99999']/@ANNOTATION"));
  }

  @Test
  public void hpuxTunables() throws Exception
  {
    save("ndd -get /dev/tcp tcp_xmit_hiwater_def", "32768\n");
    // getkinfo prints brace-delimited blocks of KC_PARAM lines. nproc has every field; maxuprc has
    // only a name and a status.
    save("getkinfo", "{\nKC_PARAM_NAME = \"nproc\"\nKC_PARAM_STATUS = \"4200\"\nKC_PARAM_DEFAULT = \"(20+8*MAXUSERS)\"\n"
      + "KC_PARAM_DESC = \"Max number of processes\"\nKC_PARAM_MIN = \"10\"\nKC_PARAM_MAX = \"30000\"\n}\n"
      + "{\nKC_PARAM_NAME = \"maxuprc\"\nKC_PARAM_STATUS = \"256\"\n}\n");
    // The command is also expected at that absolute path, so the script in stubs/bin is linked
    // there.
    place("/usr/sam/lbin/getkinfo", new File("stubs/bin/getkinfo").getAbsoluteFile());
    File frame = run("HPUX", "mapi.GetDriverConfigInfo(\"/dev/tcp\", \"tcp_xmit_hiwater_def\");\n"
      + "mapi.GetDriverConfigInfo(\"/dev/tcp\", \"nosuch\");\n"
      + "new com.valralia.api.unix.HpuxKernelApi(mapi).GetKernelTunables().log(mf);\n"
      + "fds = new java.io.File(\"/proc/self/fd\").listFiles();\nn = 0;\nfor (i = 0; i < fds.length; i++) {\n"
      + "  p = java.lang.reflect.Array.get(fds, i).toPath();\n  if (java.nio.file.Files.isSymbolicLink(p))\n"
      + "    if ((\"\" + java.nio.file.Files.readSymbolicLink(p)).startsWith(\"/tmp/kern\")) n++;\n}\n" + RESULT + "n);\nx.log(mf);\n");
    assertEquals("32768", xpath(frame, "/SUBFRAME/GetDriverConfigInfo[parameter='tcp_xmit_hiwater_def']/value"));
    assertEquals("NOT_FOUND", xpath(frame, "/SUBFRAME/GetDriverConfigInfo[parameter='nosuch']/@ANNOTATION"));
    // //kernel_parameter[1] is nproc, the first getkinfo block, so its default, description, min
    // and max come from that block.
    assertEquals("4200 (20+8*MAXUSERS) Max number of processes 10 30000", xpath(frame, "concat("
      + "/SUBFRAME/kernel_parameters/kernel_parameter[name='nproc']/value, ' ', //kernel_parameter[1]/default, ' ', "
      + "//kernel_parameter[1]/description, ' ', //kernel_parameter[1]/min, ' ', //kernel_parameter[1]/max)"));
    assertEquals("256", xpath(frame, "/SUBFRAME/kernel_parameters/kernel_parameter[name='maxuprc']/value"));
    // n counts this process's open descriptors that link to paths starting with /tmp/kern. 0 means
    // none is still open after GetKernelTunables.
    assertEquals("0", xpath(frame, "/SUBFRAME/result/value"));
  }

  @Test
  public void hpuxHardwareFileSystemsAndDependencies() throws Exception
  {
    // ioscan -f output has a header, a rule of "=" and three rows. The root row has no hardware
    // path and no description.
    save("ioscan -f", "Class     I  H/W Path  Driver S/W State   H/W Type     Description\n"
      + "==================================================================\n"
      + "root      0            root   CLAIMED     BUS_NEXUS\n"
      + "ioa       0  0         sba    CLAIMED     BUS_NEXUS    System Bus Adapter (803)\n"
      + "lan       0  0/0/0/0   btlan  CLAIMED     INTERFACE    HP PCI 10/100Base-TX Core\n");
    // chatr lists libraries under "shared library list:" and the binding under "shared library
    // binding:", here deferred.
    save("chatr /bin/ls", "/bin/ls: \n         shared executable \n         shared library dynamic path search:\n"
      + "             SHLIB_PATH     disabled  second \n         shared library list:\n"
      + "             dynamic   /usr/lib/libc.2\n             dynamic   /usr/lib/libdld.2\n"
      + "         shared library binding:\n             deferred \n         global hash table disabled\n");
    // The mnttab rows hold device, mount point, type, options and numbers. The third row is an
    // autofs map whose device is -hosts.
    place("/etc/mnttab", MapRun.write(tmp.newFile("mnttab"),
      "/dev/vg00/lvol3 / vxfs ioerror=nodisable,log,dev=40000003 0 1 1042620000\n"
      + "/dev/vg00/lvol1 /stand hfs defaults,dev=40000001 0 1 1042620000\n"
      + "-hosts /net autofs ignore,indirect,nosuid,soft,nobrowse,dev=4000002 0 0 1042620001\n"));
    File frame = run("HPUX", "mapi.GetApi(\"hwapi\").getHardwareScan();\nf = mapi.GetApi(\"fileapi\");\n"
      + "f.GetMountedFileSystemNames().log(mf);\nf.CheckDependencies(\"/bin/ls\").log(mf);\n");
    // Two entries are expected from three rows, with ioa first, so the root row is not among them.
    assertEquals("2 ioa", xpath(frame, "concat(count(/SUBFRAME/Hardware_Scan/Entry), ' ', /SUBFRAME/Hardware_Scan/Entry[1]/Class)"));
    // normalize-space collapses any padding around the fields into single spaces before comparing.
    assertEquals("0/0/0/0 btlan CLAIMED INTERFACE HP PCI 10/100Base-TX Core", xpath(frame, "normalize-space(concat("
      + "//Entry[2]/HW_Path, ' ', //Entry[2]/Driver, ' ', //Entry[2]/SW_State, ' ', //Entry[2]/HW_Type, ' ', //Entry[2]/Description))"));
    // Two file systems are expected from the three mnttab rows, so the -hosts autofs row is not
    // listed.
    assertEquals("2 /dev/vg00/lvol1 /stand", xpath(frame, "concat(count(/SUBFRAME/File_System_Names/fileSystem), ' ', "
      + "//fileSystem[2]/name, ' ', //fileSystem[2]/mount_point)"));
    assertEquals("/usr/lib/libc.2 /usr/lib/libdld.2 deferred", xpath(frame, "concat(/SUBFRAME/Check_Dependencies/library_1, ' ', "
      + "/SUBFRAME/Check_Dependencies/library_2, ' ', /SUBFRAME/Check_Dependencies/symbol_binding)"));
  }

  @Test
  public void solarisInstalledSoftware() throws Exception
  {
    // Each pkginfo row gives category, instance and name. A package's category becomes its type,
    // e.g. application for SUNWgzip.
    save("pkginfo", "system      SUNWcsr        Core Solaris, (Root)\n"
      + "application SUNWgzip       The GNU Zip (gzip) compression utility\n");
    // pkginfo -l prints "KEY: value" lines. FILES continues on an indented line without a key.
    save("pkginfo -l SUNWcsr", "   PKGINST:  SUNWcsr\n      NAME:  Core Solaris, (Root)\n  CATEGORY:  system\n"
      + "   VERSION:  11.10.0,REV=2005.01.21.15.53\n    VENDOR:  Sun Microsystems, Inc.\n    STATUS:  completely installed\n"
      + "     FILES:      1036 installed pathnames\n                   24 shared pathnames\n");
    // SUNWcsr's -q query is saved with empty output and is expected installed. nosuch, with
    // nothing saved, is expected NOT_FOUND.
    save("pkginfo -q SUNWcsr", "");
    // In showrev -p, each label is followed by its value, which may be empty, as Requires is for
    // the first patch.
    save("showrev -p", "Patch: 105181-05 Obsoletes: 105210-01, 105250-01 Requires:  Incompatibles:  Packages: SUNWcsu, SUNWcsr\n"
      + "Patch: 106793-01 Obsoletes:  Requires: 105181-05 Incompatibles:  Packages: SUNWhea\n");
    File frame = run("Solaris", "mapi.GetApi(\"confapi\").GetInstalledBundlesList().log(mf);\n"
      + "mapi.GetInstalledPackagesList();\nmapi.GetInstalledPatchList();\nmapi.GetInstalledPackageInfo(\"SUNWcsr\");\n"
      + "mapi.GetInstalledPackageInfo(\"nosuch\");\n"
      + "mapi.CheckPackageInstalled(\"SUNWcsr\");\nmapi.CheckPackageInstalled(\"nosuch\");\n"
      + "mapi.CheckPatchInstalled(\"106793-01\");\nmapi.CheckPatchInstalled(\"999999-01\");\n");
    // Solaris lists use their own element names: installed_Bundles_List, installed_Packages_List
    // and installed_patch_list.
    assertEquals("2", xpath(frame, "count(/SUBFRAME/installed_Bundles_List/bundle[name='SUNWcsr' or name='SUNWgzip'])"));
    assertEquals("application The GNU Zip (gzip) compression utility", xpath(frame, "concat("
      + "/SUBFRAME/installed_Packages_List/package[name='SUNWgzip']/type, ' ', //package[name='SUNWgzip']/description)"));
    // Lists lose the space after each comma. The empty requires value leaves two spaces in the
    // joined result.
    assertEquals("105210-01,105250-01  SUNWcsu,SUNWcsr", xpath(frame, "concat(/SUBFRAME/installed_patch_list/patch[1]/obsoletes, "
      + "' ', //patch[1]/requires, ' ', //patch[1]/packages)"));
    assertEquals("106793-01 105181-05 SUNWhea", xpath(frame, "concat(/SUBFRAME/installed_patch_list/patch[2]/name, ' ', "
      + "//patch[2]/requires, ' ', //patch[2]/packages)"));
    // FILES keeps only its first line, "1036 installed pathnames", without the indented
    // continuation.
    assertEquals("SUNWcsr 11.10.0,REV=2005.01.21.15.53 Sun Microsystems, Inc. 1036 installed pathnames", xpath(frame,
      "concat(/SUBFRAME/GetInstalledPackageInfo/PKGINST, ' ', //GetInstalledPackageInfo/VERSION, ' ', "
      + "//GetInstalledPackageInfo/VENDOR, ' ', //GetInstalledPackageInfo/FILES)"));
    assertEquals("NOT_FOUND", xpath(frame, "/SUBFRAME/GetInstalledPackageInfo[name='nosuch']/@ANNOTATION"));
    assertEquals("", xpath(frame, "/SUBFRAME/IsPackageInstalled[name='SUNWcsr']/@ANNOTATION"));
    assertEquals("NOT_FOUND", xpath(frame, "/SUBFRAME/IsPackageInstalled[name='nosuch']/@ANNOTATION"));
    assertEquals("", xpath(frame, "/SUBFRAME/IsPatchInstalled[name='106793-01']/@ANNOTATION"));
    assertEquals("NOT_FOUND", xpath(frame, "/SUBFRAME/IsPatchInstalled[name='999999-01']/@ANNOTATION"));
  }

  @Test
  public void solarisTunables() throws Exception
  {
    // The Solaris ndd line has no -get option, unlike the HP-UX one.
    save("ndd /dev/tcp tcp_xmit_hiwat", "65536\n");
    File frame = run("Solaris", "mapi.GetDriverConfigInfo(\"/dev/tcp\", \"tcp_xmit_hiwat\");\n"
      + "mapi.GetDriverConfigInfo(\"/dev/tcp\", \"nosuch\");\nmapi.GetDriverConfigInfo(\"/dev/tcp\", \"tcp_status\");\n"
      + "new com.valralia.api.unix.SolarisKernelApi(mapi).GetKernelTunables().log(mf);\n");
    assertEquals("65536", xpath(frame, "/SUBFRAME/GetDriverConfigInfo[parameter='tcp_xmit_hiwat']/value"));
    assertEquals("NOT_FOUND", xpath(frame, "/SUBFRAME/GetDriverConfigInfo[parameter='nosuch']/@ANNOTATION"));
    // tcp_status has no saved output yet is expected as VALUE_TOO_LARGE. On Solaris,
    // GetKernelTunables is annotated NOT_IMPLEMENTED.
    assertEquals("VALUE_TOO_LARGE", xpath(frame, "/SUBFRAME/GetDriverConfigInfo[parameter='tcp_status']/@ANNOTATION"));
    assertEquals("NOT_IMPLEMENTED", xpath(frame, "/SUBFRAME/kernel_parameters/@ANNOTATION"));
  }

  @Test
  public void solarisDiagnosticsFileSystemsAndDependencies() throws Exception
  {
    String prtdiag = "System Configuration:  Sun Microsystems  sun4u Sun Ultra 5/10 UPA/PCI (UltraSPARC-IIi 360MHz)\n"
      + "Memory size: 512 Megabytes\n";
    save("prtdiag", prtdiag);
    // uname -m gives this host's machine name, which names the platform folder the prtdiag link is
    // placed in.
    String machine = new String(new ProcessBuilder("uname", "-m").start().getInputStream().readAllBytes()).trim();
    place("/usr/platform/" + machine + "/sbin/prtdiag", new File("stubs/bin/prtdiag").getAbsoluteFile());
    place("/etc/mnttab", MapRun.write(tmp.newFile("mnttab"),
      "/dev/dsk/c0t0d0s0\t/\tufs\trw,intr,largefiles,logging,xattr,onerror=panic,dev=2200000\t1042620000\n"
      + "-hosts\t/net\tautofs\tnosuid,indirect,ignore,nobrowse,dev=4ac0001\t1042620001\n"
      + "/dev/dsk/c0t0d0s7\t/export/home\tufs\trw,intr,largefiles,logging,xattr,onerror=panic,dev=2200007\t1042620000\n"));
    // Between the two GetSystemInfo calls, the script overwrites the saved prtdiag output with a
    // single newline. The second call therefore finds no processor.
    File frame = run("Solaris", "prt(\"report \" + mapi.GetDiagnosticsReport());\nmapi.GetSystemInfo();\n"
      + "w = new java.io.FileWriter(\"" + data + "/prtdiag\");\nw.write(\"\\n\");\nw.close();\nmapi.GetSystemInfo();\n"
      + "f = mapi.GetApi(\"fileapi\");\nf.GetMountedFileSystemNames().log(mf);\nf.CheckDependencies(\"/bin/ls\").log(mf);\n");
    String report = xpath(frame, "/SUBFRAME/Diagnostics_Report/txt");
    // The report file named in the frame is looked up in subframe.xml's folder and must hold the
    // prtdiag output unchanged.
    assertEquals(prtdiag, new String(Files.readAllBytes(new File(frame.getParentFile(), new File(report).getName()).toPath())));
    // The processor type comes from inside the parentheses of the System Configuration line.
    assertEquals("UltraSPARC-IIi", xpath(frame, "/SUBFRAME/Host/processorType"));
    // "2 " means two Host elements, the second with an empty processorType from the newline-only
    // output.
    assertEquals("2 ", xpath(frame, "concat(count(/SUBFRAME/Host), ' ', /SUBFRAME/Host[2]/processorType)"));
    // The autofs row is left out, so /export/home is the second file system.
    assertEquals("2 /dev/dsk/c0t0d0s7 /export/home", xpath(frame, "concat(count(/SUBFRAME/File_System_Names/fileSystem), ' ', "
      + "//fileSystem[2]/name, ' ', //fileSystem[2]/mount_point)"));
    // ldd is Linux's own here
    assertEquals("1", xpath(frame, "count(/SUBFRAME/Check_Dependencies/*[starts-with(name(), 'link_') and . = 'libc.so.6'])"));
  }
}
