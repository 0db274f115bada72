/*
 * Conditional expression: it evaluates the condition, then exactly one of the two branches, whose
 * value is the result.
 */
package com.valralia.JSInterp;

public class ASTCondExprNode extends SimpleNode {
  ASTCondExprNode(int id) {
    super(id);
  }

  ASTCondExprNode(JSParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(int id) {
    return new ASTCondExprNode(id);
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTCondExprNode(p, id);
  }

  public void interpret() throws InterpException {
    visit();
    current_line = line_num;
    ASSERT(jjtGetNumChildren() == 3);
    jjtGetChild(0).interpret();
    // The branch not chosen is never interpreted, so its side effects do not occur.
    if (cast_bool(valueOf(pop())))
      jjtGetChild(1).interpret();
    else
      jjtGetChild(2).interpret();
  }
}
