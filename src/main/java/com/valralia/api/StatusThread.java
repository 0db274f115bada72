package com.valralia.api;

import com.valralia.JSInterp.JS;

/**
 * Keeps the host told that a long API call is still running: from Begin(status) until End(), it
 * prints "status..." on the interpreter's output every few seconds.
 */
public class StatusThread extends Thread
{
  static final int INTERVAL = 5000;

  String status;
  volatile boolean done = false;

  public void Begin(String status)
  {
    this.status = status;
    // As a daemon, the thread never keeps the JVM running if End() is not called.
    setDaemon(true);
    start();
  }

  public void End()
  {
    done = true;
    // The interrupt cuts the current sleep short, so the loop sees done without waiting out the
    // 5000 ms.
    interrupt();
  }

  public void run()
  {
    while (!done)
    {
      JS.println(status + "...");
      try
      {
        sleep(INTERVAL);
      }
      catch (InterruptedException e)
      {
      }
    }
  }
}
