/*
 * Pushes an Ident carrying the field name and leaves any lookup to the node that pops it.
 */
package com.valralia.JSInterp;

public class ASTFieldAccess extends SimpleNode {
  String name;

  ASTFieldAccess(int id) {
    super(id);
  }

  ASTFieldAccess(JSParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTFieldAccess(p, id);
  }

  public void interpret() throws InterpException {
    visit();
    current_line = line_num;
    push(new Ident(name));
  }

}
