/*
 * Evaluates each argument expression from left to right and leaves every value on the operand
 * stack, in order, for the caller to pop; nothing is popped here.
 */
package com.valralia.JSInterp;

public class ASTArguments extends SimpleNode {
  ASTArguments(int id) {
    super(id);
  }

  ASTArguments(JSParser p, int id) {
    super(p, id);
  }

  public void interpret() throws InterpException {
    visit();
    current_line = line_num;

    int kids = jjtGetNumChildren();
    for (int i=0; i<kids; ++i) {
      jjtGetChild(i).interpret();
    }
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTArguments(p, id);
  }
}
