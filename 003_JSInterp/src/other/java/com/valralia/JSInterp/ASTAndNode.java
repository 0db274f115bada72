/*
 * Evaluates a short-circuit logical AND: the right operand is skipped when the left is false, and
 * the pushed result is always a Boolean.
 */
package com.valralia.JSInterp;

public class ASTAndNode extends SimpleNode {
  ASTAndNode(int id) {
    super(id);
  }

  ASTAndNode(JSParser p, int id) {
    super(p, id);
  }

  public void interpret() throws InterpException {
    visit();
    current_line = line_num;

    // && ... do shortcut semantics
    jjtGetChild(0).interpret();
    if (!cast_bool(valueOf(pop()))) {
      push(new Boolean(false));
      return;
    }

    jjtGetChild(1).interpret();
    // The result is the right operand's truth value.
    push(cast_bool(valueOf(pop())));
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTAndNode(p, id);
  }
}
