/*
 * Evaluates the first child and leaves its result on the operand stack as this node's value.
 */
package com.valralia.JSInterp;

public class ASTArrayAccess extends SimpleNode {
  ASTArrayAccess(int id) {
    super(id);
  }

  ASTArrayAccess(JSParser p, int id) {
    super(p, id);
  }

  public void interpret() throws InterpException {
    visit();
    current_line = line_num;
    
    jjtGetChild(0).interpret();
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTArrayAccess(p, id);
  }
}
