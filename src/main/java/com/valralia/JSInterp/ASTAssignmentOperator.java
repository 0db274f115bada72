/*
 * Parse node that only carries an assignment operator code.
 */
package com.valralia.JSInterp;

public class ASTAssignmentOperator extends SimpleNode {
  /**
   * ASTAssignment reads this directly: 83 means plain assignment, and any other value is handed to
   * ASTOpNode.calcOp.
   */
  int op;

  ASTAssignmentOperator(int id) {
    super(id);
  }

  ASTAssignmentOperator(JSParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTAssignmentOperator(p, id);
  }
}
