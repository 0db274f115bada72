/*
 * An import statement does nothing at run time apart from line tracking and pushing null as its
 * value.
 */
package com.valralia.JSInterp;

public class ASTImportStatement extends SimpleNode {
  ASTImportStatement(int id) {
    super(id);
  }

  ASTImportStatement(JSParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(int id) {
    return new ASTImportStatement(id);
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTImportStatement(p, id);
  }

  /**
   * Declares no InterpException, since nothing here can fail.
   */
  public void interpret() {
    /*** Simply push null. ***/
    visit();
    current_line = line_num;
    push(null);
  }
}
