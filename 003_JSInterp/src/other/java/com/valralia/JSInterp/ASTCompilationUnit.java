/*
 * Runs the program's top-level statements in order and stops as soon as one of them sets the
 * return flag.
 */
package com.valralia.JSInterp;

public class ASTCompilationUnit extends SimpleNode {
  ASTCompilationUnit(int id) {
    super(id);
  }

  ASTCompilationUnit(JSParser p, int id) {
    super(p, id);
  }

  public void interpret() throws InterpException {
    visit();
    current_line = line_num;

    int kids = jjtGetNumChildren();
 
	for (int i=0; i<kids; ++i) {
      jjtGetChild(i).interpret();
      if (foundReturn()) {
	break;
      }
    }
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTCompilationUnit(p, id);
  }
}
