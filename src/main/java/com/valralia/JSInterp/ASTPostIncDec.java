/*
 * Evaluates a postfix increment or decrement: the variable's old value is read first, dir is added
 * through ASTAssignment.assignOp's compound-addition path, and the value assignOp leaves is
 * replaced by the old one, so x++ with x = 4 yields 4.
 */
package com.valralia.JSInterp;

public class ASTPostIncDec extends SimpleNode {
    ASTPostIncDec(int i) { super(i); }
    ASTPostIncDec(JSParser p, int i) { super(p, i); }

    public void interpret() throws InterpException {
	visit();
	current_line = line_num;
	ASSERT(jjtGetNumChildren() == 2);
	jjtGetChild(0).interpret();

	int dir = ((ASTIncDec)jjtGetChild(1)).dir;

	Object lhs = pop();

	Object lhsVal = getVariable(lhs);
	push(new Integer(dir));
	push(lhs);
	// compound "+=" assignment
	ASTAssignment.assignOp(108);
	pop();
	push(lhsVal);
    }

    public static Node jjtCreate(JSParser p, int id) { return new ASTPostIncDec(p, id); }
}
