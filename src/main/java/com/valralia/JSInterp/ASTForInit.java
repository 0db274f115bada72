/*
 * Runs each initializer child in order, leaving on the stack whatever values they push;
 * ASTForUpdate, by contrast, pops each one.
 */
package com.valralia.JSInterp;

public class ASTForInit extends SimpleNode {
  ASTForInit(int id) {
    super(id);
  }

  ASTForInit(JSParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTForInit(p, id);
  }

  public void interpret() throws InterpException {
    visit();
    current_line = line_num;

    int nch = jjtGetNumChildren();
    for (int i = 0; i < nch; i++)
      jjtGetChild(i).interpret();
  }
}
