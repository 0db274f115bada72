/*
 * Runs maps under -sapi that drive programs outside the JVM, and checks what those programs
 * record. The cases are a download with its progress popup, dialogs answered through a wrapped
 * xgui, browser launches written to a log, the browser's locale, and engine start and stop lines
 * around a map. sapi() writes the args file, builds the map and runs it against inst, which each
 * test must create first. work keeps the last run's folder, so tests can read files written there.
 */
package com.valralia.api.unix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valralia.MapRun;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs that drive programs outside the JVM, run by maps under -sapi against the stand-ins of
 * stubs/: dialogs through xgui, the browser, the data server engine.
 */
public class OutsideProgramsTest
{
  static final String ARGS = "[IncidentArgs]\nHostId=host1\nMetaFrameId=MF1\nSubFrameId=0\n";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * inst is set by each test before sapi runs; work is replaced on every sapi call.
   */
  File inst, work;

  /** Runs script as the primary map with -sapi in a new work folder; inst is made first. */
  MapRun sapi(String args, String script) throws Exception
  {
    work = tmp.newFolder();
    MapRun.write(new File(work, "args"), args);
    File mzp = MapRun.map(tmp.newFolder(), script);
    return MapRun.js(inst, "-sapi", "-mp", mzp.getPath(), work.getPath());
  }

  @Test
  public void aDownloadShowsItsProgressAndADialogsAnswerReachesTheMap() throws Exception
  {
    inst = tmp.newFolder("inst");
    // The wrapper fixes the dialog answer to "No" and appends xgui's stderr to xgui.err, the log
    // the assertions read.
    File xgui = MapRun.write(new File(inst, "bin/xgui"), "#!/bin/sh\nXGUI_ANSWER=No exec " + MapRun.NATIVE
      + "/xgui \"$@\" 2>>" + inst + "/xgui.err\n");
    xgui.setExecutable(true);
    byte[] data = new byte[23000];
    // A fixed seed makes the payload the same on every run.
    new Random(1).nextBytes(data);
    // Backlog 1 on loopback; the thread below serves exactly one connection.
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      try (Socket s = server.accept())
      {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
        // Skips the request headers up to the blank line before answering; Content-Length tells
        // the client where the body ends.
        while (!in.readLine().isEmpty())
          ;
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + data.length + "\r\n\r\n").getBytes());
        out.write(data);
      }
      catch (Exception e)
      {
      }
    }).start();
    MapRun r;
    try
    {
      // The map copies the URL into got.bin, shows a Yes/No message and a text prompt, then steps
      // a 300-step progress bar. "button 2" is the second label, "No", and the typed text is "No"
      // as well, both from XGUI_ANSWER.
      r = sapi(ARGS, """
        r = mapi.GetApi("fileapi").CopyFileFromUrl("http://127.0.0.1:%d/data.bin", "%s/got.bin", true);
        gui = mapi.GetApi("guiapi");
        prt("copied " + !r.IsInteresting() + ", button " + gui.ShowMessage("Question", "Go on?", "Yes", "No", null)
          + ", typed " + gui.GetTextInput("Name", "Your name?"));
        pb = gui.ShowProgressBar("Steps", "stepping", 300);
        for (i = 0; i < 300; i++) pb.increment();
        pb.complete();
        """.formatted(server.getLocalPort(), tmp.getRoot()));
    }
    finally
    {
      // Closing in finally also ends the server thread's accept if the map never connected.
      server.close();
    }
    assertEquals(r.toString(), 0, r.rc);
    r.assertLines("copied true, button 2, typed No");
    assertArrayEquals(data, Files.readAllBytes(new File(tmp.getRoot(), "got.bin").toPath()));
    List<String> err = Files.readAllLines(new File(inst, "xgui.err").toPath());
    assertTrue(err.toString(), err.get(0).startsWith("xgui: popup type 1 title \"Downloading file\""));
    int last = 0, i = 1;
    // Status lines follow the download popup; their percentages must never go down and must end at
    // 100.
    for (; err.get(i).startsWith("xgui: status "); i++)
    {
      // The regex keeps only the digits before the trailing %.
      int percent = Integer.parseInt(err.get(i).replaceAll(".* (\\d+)%$", "$1"));
      assertTrue(err.toString(), percent >= last);
      last = percent;
    }
    assertEquals(err.toString(), 100, last);
    assertTrue(err.toString(), err.get(i).matches("xgui: destroy \\d+ result 0"));
    // The fixed offsets i+2 and i+4 expect exactly one other line before each answer line.
    assertEquals("xgui: button 2 \"No\" pressed", err.get(i + 2));
    assertEquals("xgui: text \"No\" typed", err.get(i + 4));
    // The run ends when the 300-step progress bar is destroyed.
    assertEquals("xgui: destroy 300 result 0", err.get(err.size() - 1));
  }

  @Test
  public void aMapOpensUrlsInTheBrowserOfMotprefs() throws Exception
  {
    inst = tmp.newFolder("inst");
    // motprefs names the recording browser script; the type set here decides how ShowUrl passes
    // its URL, as the "-remote openURL(...)" log line shows.
    MapRun.write(new File(inst, "etc/motprefs"), "[GlobalSettings]\nBROWSER_EXECUTABLE="
      + new File("stubs/browser/browser").getAbsolutePath() + "\nBROWSER_TYPE=netscape\n");
    // An empty URL makes StartBrowser return false. The five-argument form turns x=10, y=20,
    // w=640, h=480 into -geometry 640x480+10+20.
    MapRun r = sapi(ARGS, """
      b = new com.valralia.api.unix.UnixBrowserApi(mapi);
      prt("start " + b.StartBrowser("http://127.0.0.1/a.html") + " " + b.StartBrowser(""));
      prt("at " + b.StartBrowser("http://127.0.0.1/b.html", 10, 20, 640, 480));
      prt("show " + b.ShowUrl("http://127.0.0.1/c.html"));
      prt("async running " + b.StartBrowserAsync("http://127.0.0.1/d.html"));
      """);
    assertEquals(r.toString(), 0, r.rc);
    r.assertLines("start true false", "at true", "show true", "async running true");
    File log = new File(work, "browser.log");
    // The async launch may finish after the map has exited, so the test waits up to 5 s for four
    // log lines.
    for (int i = 0; i < 50 && (!log.exists() || Files.readAllLines(log.toPath()).size() < 4); i++)
      Thread.sleep(100);
    assertEquals(List.of("[http://127.0.0.1/a.html] ", "[-geometry] [640x480+10+20] [http://127.0.0.1/b.html] ",
      "[-remote] [openURL(http://127.0.0.1/c.html)] ", "[http://127.0.0.1/d.html] "), Files.readAllLines(log.toPath()));
  }

  @Test
  public void theBrowserRunsInTheLanguageOfTheCommandTable() throws Exception
  {
    inst = tmp.newFolder("inst");
    // The script writes its $LANG into lang.txt in its working folder, which the test expects to
    // be work.
    File browser = MapRun.write(new File(inst, "bin/browser"), "#!/bin/sh\necho \"$LANG\" > lang.txt\n");
    browser.setExecutable(true);
    MapRun.write(new File(inst, "etc/motprefs"), "[GlobalSettings]\nBROWSER_EXECUTABLE=" + browser + "\n");
    MapRun r = sapi(ARGS,
      "prt(\"started \" + new com.valralia.api.unix.UnixBrowserApi(mapi).StartBrowser(\"http://127.0.0.1/\"));\n");
    r.assertLines("started true");
    // The browser must have been started with LANG set to C.
    assertEquals(List.of("C"), Files.readAllLines(new File(work, "lang.txt").toPath()));
  }

  @Test
  public void beginMapStartsTheEngineOfHostAndMetaframeAndTheEndStopsIt() throws Exception
  {
    inst = tmp.newFolder("inst");
    // MapArgs names the frame file. The start line must name the host and metaframe, the stop line
    // the frame file, and they must come in the order start, map, stop; 0 <= start also rules out
    // a missing start line.
    MapRun r = sapi(ARGS + "[MapArgs]\nMetaFrameFile=frame.xml\n", "prt(\"the map\");\n");
    assertEquals(r.toString(), 0, r.rc);
    int start = r.out.indexOf("StartEngine stand-in (no engine started): host1 MF1\n");
    int map = r.out.indexOf("the map\n"), stop = r.out.indexOf("StopEngine stand-in (no engine stopped): frame.xml\n");
    assertTrue(r.toString(), 0 <= start && start < map && map < stop);

    // Without HostId no engine line appears at all.
    r = sapi("[IncidentArgs]\nMetaFrameId=MF1\nSubFrameId=0\n", "prt(\"the map\");\n");
    assertEquals(r.toString(), 0, r.rc);
    assertFalse(r.toString(), r.out.contains("Engine stand-in"));
  }
}
