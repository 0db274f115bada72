/*
 * Computes !x as false == x through calcOp, so !true gives false and !"false" gives true, while
 * any operand other than Boolean or String makes calcOp throw.
 */
package com.valralia.JSInterp;

public class ASTUnaryBang extends SimpleNode {
    ASTUnaryBang(int i) { super(i); }
    ASTUnaryBang(JSParser p, int i) { super(p, i); }

    public void interpret() throws InterpException { 
	visit();
	current_line = line_num;
	push(new Boolean(false)); // lhs
	jjtGetChild(0).interpret(); // rhs

	// equality comparison with false
	ASTOpNode.calcOp(89);
    }

    public static Node jjtCreate(int id) { return new ASTUnaryBang(id); }
    public static Node jjtCreate(JSParser p, int id) { return new ASTUnaryBang(p, id); }
}
