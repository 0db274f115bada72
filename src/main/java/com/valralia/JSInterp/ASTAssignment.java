package com.valralia.JSInterp;

public class ASTAssignment extends SimpleNode {
  ASTAssignment(int id) {
    super(id);
  }

  ASTAssignment(JSParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTAssignment(p, id);
  }

  public void interpret() throws InterpException {
    int op = 0;

    visit();
    current_line = line_num;
    // The right side is evaluated first so its value sits beneath the lvalue identifier on the
    // stack.
    ASSERT(jjtGetNumChildren() == 3);
    jjtGetChild(2).interpret();
    op = ((ASTAssignmentOperator) jjtGetChild(1)).op;
    jjtGetChild(0).interpret();
    assignOp(op);
  }

  /**
   * Expects the lvalue on top of the stack with the rvalue beneath it; the assigned value stays on
   * the stack as the expression result.
   */
  public static void assignOp(int op) throws InterpException {
    Object rv, lv;

    lv = pop();
    // 83 is the plain assignment operator; anything else is compound.
    if (op != 83) {
      // For compound operators the stack becomes current value, rvalue, so calcOp computes lhs op
      // rhs.
      rv = pop();
      push(getVariable(lv));
      push(rv);
      ASTOpNode.calcOp(op);
    }

    // Make sure we have a value to assign.
    if (peek() instanceof Ident)
      push(getVariable(pop()));

    // Now, assign the rvalue on the stack to the lvalue in "lv"
    setVariable((Ident) lv, peek());
  }
}
