package com.valralia.JSInterp;

public class ASTBlock extends SimpleNode {
  ASTBlock(int id) {
    super(id);
  }

  ASTBlock(JSParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTBlock(p, id);
  }

  public void interpret() throws InterpException {
    visit();
    current_line = line_num;
    int nch = jjtGetNumChildren();
    boolean brk=false, cont=false, ret=false;

    // Set up a new variable frame.
    pushVarFrame();

    // Clear any break or continue left over from before this block.
    clearBreak();

    // Stops at the first break, continue or return so later statements do not run.
    for (int i = 0 ; i < nch ; i++) {
      jjtGetChild(i).interpret();
      if (foundBreak()) {
	brk = true;
	break;
      } else if (foundContinue()) {
	cont = true;
	break;
      } else if (foundReturn()) {
	ret = true;
	break;
      }
    }

    // Pull old variable frame.
    popVarFrame();

    // Re-raise the break, continue and return flags after the frame is gone.
    if (brk) setBreak();
    if (cont) setContinue();
    if (ret) setReturn();
  }
}
