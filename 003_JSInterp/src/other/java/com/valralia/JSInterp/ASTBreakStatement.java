/*
 * Marks a break by setting the break flag for the enclosing loop or block, then pushes null as the
 * statement's value.
 */
package com.valralia.JSInterp;

public class ASTBreakStatement extends SimpleNode {
  ASTBreakStatement(int id) {
    super(id);
  }

  ASTBreakStatement(JSParser p, int id) {
    super(p, id);
  }

  public void interpret() throws InterpException {
    visit();
    current_line = line_num;

    SimpleNode.ASSERT(jjtGetNumChildren() == 1);
    
    setBreak();
    push(null);
  }


  public static Node jjtCreate(JSParser p, int id) {
    return new ASTBreakStatement(p, id);
  }
}
