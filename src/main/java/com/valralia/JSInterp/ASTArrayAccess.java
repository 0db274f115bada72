/*
 * The result is whatever child 0 leaves on the stack.
 */
package com.valralia.JSInterp;

public class ASTArrayAccess extends SimpleNode {
  ASTArrayAccess(int id) {
    super(id);
  }

  ASTArrayAccess(JSParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTArrayAccess(p, id);
  }

  public void interpret() throws InterpException {
    visit();
    current_line = line_num;
    // Any children after the first are not interpreted here.
    jjtGetChild(0).interpret();
  }
}
