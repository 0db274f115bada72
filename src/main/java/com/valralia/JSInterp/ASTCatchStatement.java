package com.valralia.JSInterp;

public class ASTCatchStatement extends SimpleNode {
  ASTCatchStatement(int id) {
    super(id);
  }

  ASTCatchStatement(JSParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(int id) {
    return new ASTCatchStatement(id);
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTCatchStatement(p, id);
  }

  public void interpret() throws InterpException {
    thrownException.getException();
    visit();
    current_line = line_num;

    // Grab the exception name.  Note that JavaScript allows scoped
    // declaration of the Exception's object, so we have to set it
    // up on a new frame of variables.
    String excpname = ((ASTExceptionId) jjtGetChild(0)).name;
    // The exception is bound in a fresh frame so its name is visible only inside this catch
    // clause.
    Ident excpsym = new Ident(excpname);

    // Run the catch code with a new variable frame.
    boolean run_stmnt = true;

    // Child(1) can be either a guard or a statement.
    Node statement = jjtGetChild(1);
    pushVarFrame();
    vf_top.declareSymbol(excpsym, thrownException.getException());
    boolean found_ret = false;
    try {
      if (statement instanceof ASTCatchGuard) {
	statement.interpret();
	// The guard value decides whether this clause handles the exception; if it does, child 2 holds
	// the body.
	Object guard_val = pop();
	run_stmnt = cast_bool(valueOf(guard_val));
	if (run_stmnt) {
	  statement = jjtGetChild(2);
	}
      }

      // Evaluate the catch code with the new exception object in scope.
      if (run_stmnt) {

	statement.interpret();
	
	if (foundReturn()) {
	  found_ret = true;
	}

	// The catch statement list only want to know if this catch
	// statement evaluated.
	push(new Boolean(true));
      } else {
	push(new Boolean(false));
      }
    } finally {
      // The frame is popped even if the body throws, and a return seen in the body is re-raised
      // after the pop.
      popVarFrame();
      if (found_ret) {
	setReturn();
      }
    }
  }
}
