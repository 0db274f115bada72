/*
 * Runs the top-level statements in order and stops early once a return has been flagged.
 */
package com.valralia.JSInterp;

public class ASTCompilationUnit extends SimpleNode {
  ASTCompilationUnit(int id) {
    super(id);
  }

  ASTCompilationUnit(JSParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTCompilationUnit(p, id);
  }

  public void interpret() throws InterpException {
    visit();
    current_line = line_num;
    int nch = jjtGetNumChildren();
    for (int i = 0 ; i < nch ; i++) {
      jjtGetChild(i).interpret();
      // A return at top level skips every remaining statement.
      if (foundReturn())
	return;
    }
  }
}
