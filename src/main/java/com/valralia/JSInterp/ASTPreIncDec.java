/*
 * Evaluates a prefix increment or decrement by pushing dir and the variable reference and letting
 * ASTAssignment.assignOp add dir, so ++x with x = 4 yields the value assignOp leaves.
 */
package com.valralia.JSInterp;

public class ASTPreIncDec extends SimpleNode {
    int dir;

    ASTPreIncDec(int i) { super(i); }
    ASTPreIncDec(JSParser p, int i) { super(p, i); }

    public void interpret() throws InterpException {
	visit();
	current_line = line_num;
	jjtGetChild(0).interpret();
	Object val = pop();
	push(new Integer(dir));
	push(val);
	// compound "+=" assignment
	ASTAssignment.assignOp(108);
    }

    public static Node jjtCreate(JSParser p, int id) { return new ASTPreIncDec(p, id); }
}
