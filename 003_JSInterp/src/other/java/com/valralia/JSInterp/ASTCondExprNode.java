/*
 * Evaluates a ternary conditional: the first child is tested for truth and only the chosen branch
 * runs, so only that branch's value remains on the stack.
 */
package com.valralia.JSInterp;

public class ASTCondExprNode extends SimpleNode {
  ASTCondExprNode(int id) {
    super(id);
  }

  ASTCondExprNode(JSParser p, int id) {
    super(p, id);
  }

  public void interpret() throws InterpException {
    visit();
    current_line = line_num;
      
    SimpleNode.ASSERT(jjtGetNumChildren() == 3);

    jjtGetChild(0).interpret();
    if (cast_bool(valueOf(pop()))) {
      jjtGetChild(1).interpret(); // leave result
    } else {
      jjtGetChild(2).interpret(); // leave result
    }
}  
  public static Node jjtCreate(int id) {
    return new ASTCondExprNode(id);
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTCondExprNode(p, id);
  }
}
