/*
 * Evaluates the condition, then the then-branch or the optional else-branch, and always pushes
 * null as the statement's value.
 */
package com.valralia.JSInterp;

public class ASTIfStatement extends SimpleNode {
  ASTIfStatement(int id) {
    super(id);
  }

  ASTIfStatement(JSParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTIfStatement(p, id);
  }

  public void interpret() throws InterpException {
    visit();
    current_line = line_num;
    ASSERT(jjtGetNumChildren() >= 2);
    jjtGetChild(0).interpret();
    if (cast_bool(valueOf(pop())))
      jjtGetChild(1).interpret();
    else {
      // With only two children, a false condition runs nothing.
      if (jjtGetNumChildren() == 3)
	jjtGetChild(2).interpret();
    }
    push(null);
  }
}
