/*
 * Interprets its children in order, leaving the function-name Ident and then one Ident per
 * parameter on the stack. ASTFunctionDeclaration counts these pushes above its saved top.
 */
package com.valralia.JSInterp;

public class ASTFunctionDeclarator extends SimpleNode {
  ASTFunctionDeclarator(int id) {
    super(id);
  }

  ASTFunctionDeclarator(JSParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTFunctionDeclarator(p, id);
  }

  public void interpret() throws InterpException {
    visit();
    current_line = line_num;
    int nch = jjtGetNumChildren();
    for (int i = 0; i < nch; i++)
      jjtGetChild(i).interpret();
  }
}
