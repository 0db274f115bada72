package com.valralia.JSInterp;

/**
 * An engine started for the map; JS.exit stops it after the stop script.
 */
public interface IEngine
{
  /**
   * JS.exit calls this while holding the JS class lock, just before System.exit.
   */
  void StopEngine();
}
