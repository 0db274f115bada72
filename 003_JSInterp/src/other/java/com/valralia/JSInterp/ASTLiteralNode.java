/*
 * Pushes the stored datum unchanged onto the operand stack each time the literal is interpreted.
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

  public void interpret() throws InterpException {
    visit();
    current_line = line_num;
    
    push(datum);
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTLiteralNode(p, id);
  }
}
