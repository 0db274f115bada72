/*
 * Evaluates an assignment expression, and the assigned value stays on the stack as the
 * expression's result.
 */
package com.valralia.JSInterp;

public class ASTAssignment extends SimpleNode {
	ASTAssignment(int id) {
    	super(id);
	}

	ASTAssignment(JSParser p, int id) {
		super(p, id);
	}

  	public void interpret() throws InterpException {
	    visit();
    	current_line = line_num;

	    SimpleNode.ASSERT(jjtGetNumChildren() == 3);

    	// The right side is evaluated first and the target second, so the target Ident sits above
    	// the value when assignOp pops.
    	jjtGetChild(2).interpret();
    	int op = ((ASTAssignmentOperator) jjtGetChild(1)).op;
    	jjtGetChild(0).interpret();
    	assignOp(op);
	}

	public static void assignOp(int op) throws InterpException {
		Object object = pop();

		// any operator other than plain assignment combines with the current value
		if (op != 82) {
			Object value = pop();

			push(getVariable(object));
			push(value);
			
			ASTOpNode.calcOp(op);
		}
		
		// A bare name on the right, as in a = b, is replaced by its current value before storing.
		if (peek() instanceof Ident) {
			push(getVariable(pop()));
		}
			
		setVariable((Ident) object, peek());
	}

  	public static Node jjtCreate(JSParser p, int id) {
    	return new ASTAssignment(p, id);
  	}
}
