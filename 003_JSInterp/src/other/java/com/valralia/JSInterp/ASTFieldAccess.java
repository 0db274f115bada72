/*
 * Pushes an Ident holding the accessed field's name; this node does not resolve the name to a
 * value.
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

  public void interpret() throws InterpException {
    visit();
    current_line = line_num;
    
    push(new Ident(name));
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTFieldAccess(p, id);
  }
}
