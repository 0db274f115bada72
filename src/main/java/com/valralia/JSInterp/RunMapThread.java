/*
 * Runs one map script on its own thread. It waits for the console, records the map start, parses
 * the map file, and then tells the JSDebug it is done.
 */
package com.valralia.JSInterp;

/* package */ class RunMapThread extends Thread {
  String mapname;
  JSDebug runmap = null;
  boolean rmapmode = false;
  boolean harikari = false;

  RunMapThread (
    String name,
    String mapname,
    JSDebug rm,
    boolean runmode
  ) {
    super(name);
    this.mapname = mapname;
    this.runmap = rm;
    rmapmode = runmode;
  }

  public void die() {
    harikari = true;
  }

  public void run () {
    runmap.waitforconsole();
    try {
      // parseStream reports script errors against the top of the map call stack, then pops it
      JS.recordMapStart(mapname);
      JS.parseStream(JS.open_map_file(mapname));

      runmap.doneRunning();
    }
    catch (ThreadDeath d) {
      if (JS.is_debug) System.out.println("thread dying");
      throw d;
    }
    catch (Throwable t) {
      if (JS.is_debug) t.printStackTrace();
      System.err.println(t);
      System.exit(1);
    }
  }
}
