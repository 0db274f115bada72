/*
 * Computes -x as -1 * x through calcOp, so the result keeps the operand's numeric type, e.g.
 * Double 2.5 becomes Double -2.5, and a String throws.
 */
package com.valralia.JSInterp;

public class ASTUnaryMinus extends SimpleNode {
    ASTUnaryMinus(int i) { super(i); }
    ASTUnaryMinus(JSParser p, int i) { super(p, i); }

    public void interpret() throws InterpException { 
	visit();
	current_line = line_num;
	push(new Integer(-1)); // lhs
	jjtGetChild(0).interpret(); // rhs

	// multiplication by -1
	ASTOpNode.calcOp(99);
    }

    public static Node jjtCreate(JSParser p, int id) { return new ASTUnaryMinus(p, id); }
}
