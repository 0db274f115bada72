/*
 * Pushes its stored datum unchanged every time it is interpreted, so a constant's value is the
 * object set when the tree was built.
 */
package com.valralia.JSInterp;

public class ASTLiteralNode extends SimpleNode {
  Object datum;

  ASTLiteralNode(int id) {
    super(id);
  }

  ASTLiteralNode(JSParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTLiteralNode(p, id);
  }

  public void interpret() throws InterpException {
    visit();
    current_line = line_num;
    push(datum);
  }
}
