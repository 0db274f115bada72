package com.valralia.JSInterp;

/**
 * The debugger's hand-over between the console and the map thread: a monitor, and a flag that
 * both sides also poll without the lock (hence volatile).
 */
class MapSynch
{
  /**
   * Starts false, the default for a boolean field.
   */
  volatile boolean done;
}
