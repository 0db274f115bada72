/*
 * Starts a real snmpd on a free loopback UDP port once for the class and runs maps that use
 * UnixSnmpApi against it, checking their printed XML. startAgent writes a config with fixed
 * read-only and read-write communities, system values and two overridden enterprise OIDs, so every
 * answer is known in advance. map() prepends the lines that create the API and open a session, so
 * each script can use snmp at once. The command-line test starts a second agent on port 161 for
 * its own run and stops it in a finally block; the shared agent is stopped in @AfterClass.
 */
package com.valralia.api.snmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valralia.MapRun;
import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SNMP from maps against Debian's snmpd, started here on 127.0.0.1 (a free port; 161 for the
 * command line, which always uses that port) and stopped afterwards.
 */
public class SnmpApiTest
{
  /**
   * A class rule, so the agent folders last as long as the class-wide agent that uses them.
   */
  @ClassRule
  public static TemporaryFolder agents = new TemporaryFolder();

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  static Process agent;
  static int port;

  /** Starts snmpd on 127.0.0.1:port with its own config and state in a new folder; waits for its pid file. */
  static Process startAgent(int port) throws Exception
  {
    File dir = agents.newFolder("agent" + port);
    // The two overrides, .99.2.0 and .99.25.0, lie next to each other in OID order, so a walk of
    // .99.2 that does not stop at its branch end would go on to .99.25.
    File conf = MapRun.write(new File(dir, "snmpd.conf"), "agentaddress udp:127.0.0.1:" + port + "\n"
      + "rocommunity public 127.0.0.1\nrwcommunity private 127.0.0.1\nsysLocation TestLab\nsysContact ops@here\n"
      + "override .1.3.6.1.4.1.99.2.0 integer 2\noverride .1.3.6.1.4.1.99.25.0 integer 25\n");
    File pid = new File(dir, "snmpd.pid");
    // Uses the absolute sbin path when it is executable and falls back to a PATH lookup.
    String snmpd = new File("/usr/sbin/snmpd").canExecute() ? "/usr/sbin/snmpd" : "snmpd";
    // -f keeps snmpd in the foreground, so this Process is the daemon itself and destroy stops it;
    // -C skips the default config files, so only this conf applies.
    ProcessBuilder pb = new ProcessBuilder(snmpd, "-f", "-C", "-c", conf.getPath(), "-p", pid.getPath())
      .redirectErrorStream(true).redirectOutput(new File(dir, "snmpd.log"));
    // Keeps snmpd's persistent state inside this agent's own folder.
    pb.environment().put("SNMP_PERSISTENT_DIR", dir.getPath());
    Process p = pb.start();
    // Polls up to 100 times at 100 ms (about 10 s) and stops early if the process dies or the pid
    // file gets content.
    for (int i = 0; i < 100 && p.isAlive() && pid.length() == 0; i++)
      Thread.sleep(100);
    assertTrue("snmpd did not start on port " + port + ", see " + dir, p.isAlive() && pid.length() > 0);
    return p;
  }

  static void stopAgent(Process p) throws Exception
  {
    // Asks the process to end first and kills it only if it has not exited within 10 s.
    p.destroy();
    if (!p.waitFor(10, TimeUnit.SECONDS))
      p.destroyForcibly().waitFor();
  }

  @BeforeClass
  public static void agent() throws Exception
  {
    // Binding port 0 makes the OS pick a free port; the socket is closed again before snmpd binds
    // that port.
    try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
    {
      port = s.getLocalPort();
    }
    agent = startAgent(port);
  }

  @AfterClass
  public static void stop() throws Exception
  {
    // agent stays null when startAgent failed, so there is nothing to stop.
    if (agent != null)
      stopAgent(agent);
  }

  /** Runs the script with -sapi, after a line that makes the API and starts a session with the community. */
  MapRun map(String community, String script) throws Exception
  {
    // The work folder holds the args file with the incident ids, and its path is the run's last
    // argument.
    File work = tmp.newFolder("sub0");
    MapRun.write(new File(work, "args"), "[IncidentArgs]\nHostId=host1\nMetaFrameId=MF1\nSubFrameId=0\n");
    File mzp = MapRun.map(tmp.newFolder("maps"), "snmp = new com.valralia.api.snmp.UnixSnmpApi(mapi);\n"
      + "snmp.StartSession(\"127.0.0.1\", \"" + community + "\", " + port + ", 0);\n" + script);
    return MapRun.js(tmp.newFolder("inst"), "-sapi", "-mp", mzp.getPath(), work.getPath());
  }

  @Test
  public void getWalkAndSetThroughAMap() throws Exception
  {
    // The script does a Get of two OIDs, a GetNext walk of the system group and one of .99.2, then
    // reopens the session with the read-write community for a Set and a read-back. A final Set
    // with an unresolvable IpAddress must end in the error line.
    MapRun r = map("public", "v = new java.util.Vector();\nv.addElement(\"1.3.6.1.2.1.1.6.0\");\n"
      + "v.addElement(\"1.3.6.1.2.1.1.4.0\");\nsnmp.Get(v, \"Get\").Print();\n"
      + "w = new java.util.Vector();\nw.addElement(\"1.3.6.1.2.1.1\");\nsnmp.GetNext(w, \"Walk\").Print();\n"
      + "w.setElementAt(\"1.3.6.1.4.1.99.2\", 0);\nsnmp.GetNext(w, \"Branch\").Print();\n"
      + "snmp.StartSession(\"127.0.0.1\", \"private\", " + port + ", 0);\n"
      + "oids = \"1.3.6.1.2.1.1.5.0\".split(\",\");\n"
      + "vals = java.lang.reflect.Array.newInstance(java.lang.Class.forName(\"com.valralia.api.snmp.SnmpVar\"), 1);\n"
      + "vals[0] = new com.valralia.api.snmp.SnmpOctetString(\"snmp-test\");\nsnmp.Set(oids, \"Set\", vals).Print();\n"
      + "snmp.Get(oids, \"Back\", true).Print();\n"
      + "vals[0] = new com.valralia.api.snmp.SnmpIpAddress(\"no.such.host.invalid\");\nsnmp.Set(oids, \"Bad\", vals);\n");
    assertEquals(r.toString(), 0, r.rc);
    // The walk lists sysContact (.4) before sysLocation (.6) because it follows OID order.
    r.assertLines("<Get>", "\t<_1.3.6.1.2.1.1.6.0>TestLab</_1.3.6.1.2.1.1.6.0>",
      "\t<_1.3.6.1.2.1.1.4.0>ops@here</_1.3.6.1.2.1.1.4.0>", "</Get>",
      "<Walk>", "\t<_1.3.6.1.2.1.1.4.0>ops@here</_1.3.6.1.2.1.1.4.0>",
      "\t<_1.3.6.1.2.1.1.6.0>TestLab</_1.3.6.1.2.1.1.6.0>", "</Walk>",
      "<Set>", "\t<_1.3.6.1.2.1.1.5.0>snmp-test</_1.3.6.1.2.1.1.5.0>", "</Set>",
      "<Back>", "\t<_1.3.6.1.2.1.1.5.0>snmp-test</_1.3.6.1.2.1.1.5.0>", "</Back>");
    assertTrue(r.out, r.out.contains("\t<_1.3.6.1.2.1.1.1.0>Linux "));
    // The walk must stop at the end of 1.3.6.1.2.1.1 and not go on into the next group.
    assertFalse("the walk left the system group\n" + r, r.out.contains("<_1.3.6.1.2.1.2."));
    r.assertLines("<Branch>", "\t<_1.3.6.1.4.1.99.2.0>2</_1.3.6.1.4.1.99.2.0>", "</Branch>");
    assertFalse("the walk of .2 went on to .25\n" + r, r.out.contains("99.25.0"));
    // The failed Set is reported as this line, yet rc is still 0.
    r.assertLines("SNMP Error: Type = 4 Code = 0");
  }

  @Test
  public void aWrongCommunityTimesOutAndTheValuesSayNoData() throws Exception
  {
    // The agent does not answer the unknown community, so the request gets no reply. The value
    // reads NO DATA, the entity is not marked interesting, and the two-argument StartSession
    // prints its session line.
    MapRun r = map("wrong", "e = snmp.GetTagValues(\"Place\", \"system\");\ne.Print();\nprt(\"interesting \" + e.IsInteresting());\n"
      + "snmp.StartSession(\"127.0.0.1\", \"wrong\");\n");
    assertEquals(r.toString(), 0, r.rc);
    r.assertLines("<Place>", "\t\t<Name>sysLocation</Name>", "\t\t<OID>1.3.6.1.2.1.1.6.0</OID>",
      "\t\t<Value>NO DATA</Value>", "</Place>", "interesting false", "Started SNMP session with:  ip = 127.0.0.1");
  }

  @Test
  public void tagLookupsGoThroughOidProperties() throws Exception
  {
    // ${mib2} is expanded by the API's properties; the expected OID 1.3.6.1.2.1.1.6.0 shows how
    // placeOid resolves, and the tag "place" finds its OID and name through these keys.
    File more = MapRun.write(new File(tmp.getRoot(), "more.properties"), "placeOid=${mib2}.1.6.0\nplaceName=sysLocation\n");
    MapRun r = map("public", "snmp.GetSystemValues().Print();\nsnmp.AddSnmpData(\"" + more + "\");\n"
      + "snmp.GetTagValues(\"Place\", \"place\").Print();\n");
    assertEquals(r.toString(), 0, r.rc);
    // sysDescr is checked without a Value line because its text depends on the host.
    r.assertLines("<System_Values>", "\t<SNMP_Response>", "\t\t<Name>sysDescr</Name>",
      "\t\t<OID>1.3.6.1.2.1.1.1.0</OID>", "\t\t<Name>sysContact</Name>", "\t\t<OID>1.3.6.1.2.1.1.4.0</OID>",
      "\t\t<Value>ops@here</Value>", "\t\t<Name>sysLocation</Name>", "\t\t<OID>1.3.6.1.2.1.1.6.0</OID>",
      "\t\t<Value>TestLab</Value>", "</System_Values>",
      "<Place>", "\t<SNMP_Response>", "\t\t<Name>sysLocation</Name>", "\t\t<OID>1.3.6.1.2.1.1.6.0</OID>",
      "\t\t<Value>TestLab</Value>", "\t</SNMP_Response>", "</Place>");
    assertFalse(r.out, r.out.contains("NO DATA"));
  }

  @Test
  public void theCommandLinePrintsATagsValuesFromTheAgentOnPort161() throws Exception
  {
    // Binds and at once releases 161 only to fail early with a clear message when something
    // already holds it.
    try (DatagramSocket s = new DatagramSocket(161, InetAddress.getByName("127.0.0.1")))
    {
    }
    catch (java.net.BindException e)
    {
      throw new AssertionError("udp 127.0.0.1:161 is taken (an snmpd already running?): " + e.getMessage());
    }
    // The command line has no port argument, so it needs an agent on 161.
    Process p = startAgent(161);
    try
    {
      // Passes only host and tag; the output is wrapped in a tag made from "system" plus "_Data".
      MapRun r = MapRun.java(tmp.newFolder("inst"), List.of(), "com.valralia.api.snmp.UnixSnmpApi", null,
        "127.0.0.1", "system");
      assertEquals(r.toString(), 0, r.rc);
      r.assertLines("<system_Data>", "\t\t<Name>sysContact</Name>", "\t\t<Value>ops@here</Value>",
        "\t\t<Name>sysLocation</Name>", "\t\t<Value>TestLab</Value>", "</system_Data>");
    }
    finally
    {
      stopAgent(p);
    }
  }
}
