/*
 * Pushes a new Ident holding the name rather than any variable's value, so the same node can serve
 * as an assignment target that ASTAssignment casts back to Ident.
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

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTName(p, id);
  }

  public void interpret() throws InterpException {
    Ident id = null;

    visit();
    current_line = line_num;
    id = new Ident(name);
    push(id);
  }
}
