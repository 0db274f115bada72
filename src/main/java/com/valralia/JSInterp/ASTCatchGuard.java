/*
 * Evaluates a catch clause's guard expression and leaves its value for ASTCatchStatement to pop
 * and test.
 */
package com.valralia.JSInterp;

public class ASTCatchGuard extends SimpleNode {
  ASTCatchGuard(int id) {
    super(id);
  }

  ASTCatchGuard(JSParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(int id) {
    return new ASTCatchGuard(id);
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTCatchGuard(p, id);
  }

  /**
   * There is no visit() or current_line update, so line tracking stays at the enclosing catch
   * statement.
   */
  public void interpret() throws InterpException {
    jjtGetChild(0).interpret();
    return;
  }
}
