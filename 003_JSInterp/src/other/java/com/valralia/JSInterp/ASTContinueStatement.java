/*
 * Sets the continue flag, which makes an enclosing block stop running its remaining statements,
 * then pushes null as the statement's value.
 */
package com.valralia.JSInterp;

public class ASTContinueStatement extends SimpleNode {
  ASTContinueStatement(int id) {
    super(id);
  }

  ASTContinueStatement(JSParser p, int id) {
    super(p, id);
  }

  public void interpret() throws InterpException {
    visit();
    current_line = line_num;

    SimpleNode.ASSERT(jjtGetNumChildren() == 1);
    
    setContinue();
    push(null);
  }


  public static Node jjtCreate(JSParser p, int id) {
    return new ASTContinueStatement(p, id);
  }
}
