package com.valralia.JSInterp;

public class ASTForStatement extends SimpleNode {
  ASTForStatement(int id) {
    super(id);
  }

  ASTForStatement(JSParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTForStatement(p, id);
  }

  public void interpret() throws InterpException {
    visit();
    current_line = line_num;

    // nch is the index of the last child, which is always the loop body.
    int nch = jjtGetNumChildren()-1;
    int cnch = 0;
    int init=-1, cond=-1, incr=-1, stmnt=-1;

    /*** The last child is always the body of the block. ***/
    stmnt = nch;

    /*** Now we have to parse out what the other children are. ***/
    // There may be an initialization.
    if (jjtGetChild(cnch) instanceof ASTForInit) {
      init = cnch++;
    }

    // There may be a conditional.
    if (cnch < nch) {
      if (!(jjtGetChild(cnch) instanceof ASTForUpdate)) {
	cond = cnch++;
      }
    }

    // There may be an updater.
    if (cnch < nch)
      incr = cnch;

    if (init != -1)
      jjtGetChild(init).interpret();

    while (true) {
      if (cond != -1) {
	jjtGetChild(cond).interpret();
	// A missing condition loops until a break or return.
	if (!cast_bool(valueOf(pop())))
	  break;
      }
      // Break is cleared before each pass so a break from an earlier pass does not end this one.
      clearBreak();
      jjtGetChild(stmnt).interpret();
      if (foundBreak() || foundReturn())
	break;
      if (incr != -1)
	jjtGetChild(incr).interpret();
    }
    clearBreak();

    // Make sure to push a dummy return value, in case this is an expression.
    push(null);
  }
}
