/*
 * Pushes an Ident wrapping the name rather than its value, so callers such as ASTAssignment can
 * use it as a target or look up its value.
 */
package com.valralia.JSInterp;

public class ASTName extends SimpleNode {
  public String name;

  ASTName(int id) {
    super(id);
  }

  ASTName(JSParser p, int id) {
    super(p, id);
  }

  public void interpret() throws InterpException {
    visit();
    current_line = line_num;
    
    push(new Ident(name));
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTName(p, id);
  }
}
