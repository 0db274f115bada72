/*
 * Tries each catch clause in order and stops at the first that reports it ran. If none ran, it
 * rethrows the stored thrownException.
 */
package com.valralia.JSInterp;

public class ASTCatchStatementList extends SimpleNode {
  ASTCatchStatementList(int id) {
    super(id);
  }

  ASTCatchStatementList(JSParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(int id) {
    return new ASTCatchStatementList(id);
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTCatchStatementList(p, id);
  }

  public void interpret() throws InterpException {
    int nch = jjtGetNumChildren();
    visit();
    current_line = line_num;
    int i;

    // Find the matching catch statement.
    for (i = 0; i < nch; i++) {
      jjtGetChild(i).interpret();
      // Each catch statement pushes a Boolean: true if its guard allowed its body to run, false
      // otherwise.
      Boolean ts = (Boolean) valueOf(pop());
      if (ts.booleanValue()) {
	break;
      }
    }
    // i equals nch only when no clause returned true, which includes an empty list.
    if (i == nch) {
      // We didn't find an exception handler.
      throw(thrownException);
    }
  }
}
