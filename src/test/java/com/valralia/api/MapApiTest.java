/*
 * Runs single-script maps with -sapi and checks what the map lifecycle leaves behind: the subframe
 * XML, the audit log, the exit code and the printed output. sapi() lays out inst, maps and the
 * sub0 work folder with its args file, then starts the interpreter. The tests cover a normal run,
 * a script error, saving and reloading a frame, and replacing the start and stop maps. ARGS and
 * xpath are shared with LinuxApiTest.
 */
package com.valralia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valralia.MapRun;
import java.io.File;
import java.nio.file.Files;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * The map lifecycle of -sapi: MapApi.BeginMap reads work/args and opens the subframe, the map
 * calls the APIs, EndMap or EndMapFailed closes it.
 */
public class MapApiTest
{
  /**
   * HostId becomes the frame's hostID; MetaFrameId MF1 and SubFrameId 0 match the "MF1/0/" prefix
   * of file references seen in LinuxApiTest.
   */
  static final String ARGS = "[IncidentArgs]\nHostId=host1\nMetaFrameId=MF1\nSubFrameId=0\n";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  File inst, maps, work;

  /** Runs script as the primary map with -sapi and the options, in the work folder sub0. */
  MapRun sapi(String args, String script, String... options) throws Exception
  {
    // newFolder fails when the folder already exists, so sapi can be called only once per test.
    inst = tmp.newFolder("inst");
    maps = tmp.newFolder("maps");
    work = tmp.newFolder("sub0");
    MapRun.write(new File(work, "args"), args);
    File mzp = MapRun.map(maps, script);
    // Layout is -sapi, then the options, then -mp, the archive and the work folder; two options
    // give a length of 6.
    String[] cmd = new String[options.length + 4];
    cmd[0] = "-sapi";
    System.arraycopy(options, 0, cmd, 1, options.length);
    cmd[options.length + 1] = "-mp";
    cmd[options.length + 2] = mzp.getPath();
    cmd[options.length + 3] = work.getPath();
    return MapRun.js(inst, cmd);
  }

  static String xpath(File xml, String path) throws Exception
  {
    // The file is parsed again on every call, so each query sees what is on disk now.
    Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
    return XPathFactory.newInstance().newXPath().evaluate(path, d);
  }

  @Test
  public void mapCallsLandInTheSubframeAndTheAuditTrail() throws Exception
  {
    // MetaFrameFile names the file the frame is written to, so this test reads frame.xml instead
    // of subframe.xml.
    MapRun r = sapi(ARGS + "[MapArgs]\nMetaFrameFile=frame.xml\n",
      "mapi.GetHostInfo();\nmapi.GetApi(\"fileapi\");\n");
    assertEquals(r.toString(), 0, r.rc);
    File frame = new File(work, "frame.xml");
    assertEquals("host1", xpath(frame, "/SUBFRAME/host/hostID"));
    assertEquals("Linux", xpath(frame, "/SUBFRAME/host/os"));
    // the build's version (pom.xml), from js.properties
    assertEquals("1.0", xpath(frame, "/SUBFRAME/Plugins/com.valralia.api.unix.LinuxFileApi"));
    assertEquals("0", xpath(frame, "count(//Map_Failed)"));
    String audit = new String(Files.readAllBytes(new File(inst, "log/audit.log").toPath()));
    // The whole log must be one line: a timestamp followed by the description of GetHostInfo.
    assertTrue(audit, audit.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d Retrieve general system information\n"));
  }

  @Test
  public void aFailingMapRecordsItsScriptErrorAndEndsWithEndMapFailed() throws Exception
  {
    // The null dereference is on the third script line, the Line_Number expected below, and the
    // run exits with 1.
    MapRun r = sapi(ARGS, "mapi.GetHostInfo();\nx = null;\nx.foo();\n");
    assertEquals(r.toString(), 1, r.rc);
    File frame = new File(work, "subframe.xml");
    assertEquals("Map Has Javascript Errors", xpath(frame, "/SUBFRAME/Javascript_Errors/@ANNOTATION"));
    assertEquals("com.acme.demo", xpath(frame, "/SUBFRAME/Javascript_Errors/Error/Map"));
    assertEquals("3", xpath(frame, "/SUBFRAME/Javascript_Errors/Error/Line_Number"));
    assertEquals("YES", xpath(frame, "/SUBFRAME/Map_Failed/@ISINTERESTING"));
  }

  @Test
  public void aSavedFrameLoadsBackWithItsValues() throws Exception
  {
    // The stop map ends the map first, so subframe.xml exists, then loads it back and prints
    // attribute v of the first e entity.
    File stop = MapRun.write(new File(tmp.newFolder("custom"), "stop.mcm"), "mapi.EndMap();\n"
      + "prt(\"loaded \" + com.valralia.api.MetaFrame.load(\"subframe.xml\").GetEntities(\"e\").nextElement().GetAttribute(\"v\"));\n");
    // The value a<b checks that the markup character survives being written out and loaded back.
    MapRun r = sapi(ARGS, "x = new com.valralia.api.XMLEntity(\"e\"); x.AddAttribute(\"v\", \"a<b\"); x.log(mapi.getMetaFrame());\n",
      "-so", stop.getParent() + "/stop");
    r.assertLines("loaded a<b");
  }

  @Test
  public void customStartAndStopMapsRunInsteadOfTheBuiltinOnes() throws Exception
  {
    File dir = tmp.newFolder("custom");
    // A custom start map must create mapi and call BeginMap itself, with the two interpreter
    // arguments.
    MapRun.write(new File(dir, "start.mcm"), "prt(\"custom start\");\nmapi = com.valralia.api.MapApi.Create();\n"
      + "mapi.BeginMap(com.valralia.JSInterp.JS.argv[0], com.valralia.JSInterp.JS.argv[1]);\n");
    MapRun.write(new File(dir, "stop.mcm"), "prt(\"custom stop\");\nmapi.EndMap();\n");
    MapRun r = sapi(ARGS, "prt(\"the map\");\n", "-sa", dir + "/start", "-so", dir + "/stop");
    assertEquals(r.toString(), 0, r.rc);
    int start = r.out.indexOf("custom start"), map = r.out.indexOf("the map"), stop = r.out.indexOf("custom stop");
    assertTrue(r.out, 0 <= start && start < map && map < stop);
    // Only the Plugins entry is expected, since none of the three scripts logs anything else.
    assertEquals("0", xpath(new File(work, "subframe.xml"), "count(/SUBFRAME/*[name() != 'Plugins'])"));
  }
}
