/*
 * Marks an empty expression slot in the tree; it adds only factory methods and no interpret
 * behaviour of its own.
 */
package com.valralia.JSInterp;

public class ASTEmptyExpression extends SimpleNode {
  ASTEmptyExpression(int id) {
    super(id);
  }

  ASTEmptyExpression(JSParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(int id) {
    return new ASTEmptyExpression(id);
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTEmptyExpression(p, id);
  }
}
