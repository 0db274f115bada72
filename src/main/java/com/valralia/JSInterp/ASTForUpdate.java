/*
 * Runs the loop's update expressions in order and discards each result.
 */
package com.valralia.JSInterp;

public class ASTForUpdate extends SimpleNode {
  ASTForUpdate(int id) {
    super(id);
  }

  ASTForUpdate(JSParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTForUpdate(p, id);
  }

  public void interpret() throws InterpException {
    visit();
    current_line = line_num;
    int nch = jjtGetNumChildren();
    for (int i = 0; i < nch; i++) {
      jjtGetChild(i).interpret();
      // Each update expression leaves one value; popping it keeps the stack from growing on every
      // iteration.
      pop();
    }
  }
}
