package com.valralia.JSInterp;

/**
 * Told of each script error, with the map and line it happened in (-1 when unknown).
 */
public interface IScriptErrorListener
{
  /**
   * JS.eval reports line -1, and errdata then starts with the failing eval expression.
   */
  void scriptError(String map, int line, String errdata);
}
