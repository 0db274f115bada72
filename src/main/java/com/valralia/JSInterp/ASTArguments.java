/*
 * Interprets each argument expression in order, leaving their values on the stack left to right
 * for the caller to pop; it pushes nothing of its own.
 */
package com.valralia.JSInterp;

public class ASTArguments extends SimpleNode {
  ASTArguments(int id) {
    super(id);
  }

  ASTArguments(JSParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTArguments(p, id);
  }

  public void interpret() throws InterpException {
    visit();
    current_line = line_num;
    int			nnodes = jjtGetNumChildren();

    for (int i = 0 ; i < nnodes ; i++) {
      jjtGetChild(i).interpret();
    }
  }
}
