/*
 * Do-while loop: the body runs once before the condition is first tested.
 */
package com.valralia.JSInterp;

public class ASTDoStatement extends SimpleNode {
  ASTDoStatement(int id) {
    super(id);
  }

  ASTDoStatement(JSParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTDoStatement(p, id);
  }

  public void interpret() throws InterpException {
    visit();
    current_line = line_num;

    do {
      clearBreak();
      jjtGetChild(0).interpret();
      // Leaving on break or return skips the condition, so no condition value is pushed.
      if (foundBreak() || foundReturn())
	break;
      jjtGetChild(1).interpret();
    } while (cast_bool(valueOf(pop())));
    // Clearing break keeps it from escaping this loop; null is then pushed as the loop's value.
    clearBreak();
    push(null);
  }
}
