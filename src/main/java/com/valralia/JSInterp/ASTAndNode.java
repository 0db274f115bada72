/*
 * Short-circuit logical AND that leaves one Boolean on the value stack.
 */
package com.valralia.JSInterp;

public class ASTAndNode extends SimpleNode {
  ASTAndNode(int id) {
    super(id);
  }

  ASTAndNode(JSParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTAndNode(p, id);
  }

  public void interpret() throws InterpException {
    visit();
    current_line = line_num;

    // Evaluate the left side operand.
    jjtGetChild(0).interpret();
    // When the left operand is false, child 1 is never interpreted, so its side effects do not
    // happen.
    if (cast_bool(valueOf(pop())) == false) {
      push(new Boolean(false));
      return;
    }

    // Evaluate the right side operand.
    jjtGetChild(1).interpret();
    // The left operand is known true here, so the result is the right operand's truth value.
    push(cast_bool(valueOf(pop())));
  }
}
