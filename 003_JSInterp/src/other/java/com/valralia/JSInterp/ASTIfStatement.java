/*
 * Interprets an if statement: the first child is tested, the second runs when it is true and an
 * optional third runs when it is false. Null is always pushed afterwards as the statement's value.
 */
package com.valralia.JSInterp;

public class ASTIfStatement extends SimpleNode {
  ASTIfStatement(int id) {
    super(id);
  }

  ASTIfStatement(JSParser p, int id) {
    super(p, id);
  }

  public void interpret() throws InterpException {
    visit();
    current_line = line_num;

    SimpleNode.ASSERT(jjtGetNumChildren() >= 2);

    jjtGetChild(0).interpret(); // expr
    if (cast_bool(valueOf(pop()))) {
      jjtGetChild(1).interpret(); // true statement
    } else {
      if (jjtGetNumChildren() == 3) {
		jjtGetChild(2).interpret(); // false statement
      }
    }
    push(null); // no return value
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTIfStatement(p, id);
  }
}
