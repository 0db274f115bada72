package com.valralia.api;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * The engine's console: XMLEntity.Print() writes here.
 */
public class Engine
{
  /** Standard output (as it is when the class is first used, so after -redirect), UTF-8. */
  public static PrintWriter out = new PrintWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8), true);
}
