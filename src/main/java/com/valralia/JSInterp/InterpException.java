/*
 * Builds interpreter errors whose message is prefixed with the source line number.
 */
package com.valralia.JSInterp;

public class InterpException extends Exception {
  public int line_num;
  public String message;
  public InterpException(String s) {
    // Takes the line from SimpleNode.current_line at construction time.
    this(SimpleNode.current_line, s);
  }
  public InterpException(int lineno, String s) {
    super("Line: "+lineno+": "+s);
    line_num = lineno;
    message = s;
  }
}
