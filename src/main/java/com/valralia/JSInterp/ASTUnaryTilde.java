/*
 * Applies bitwise not to the operand converted by cast_int and pushes an Integer; since ~n equals
 * -n - 1, ~5 gives -6.
 */
package com.valralia.JSInterp;

public class ASTUnaryTilde extends SimpleNode {
    ASTUnaryTilde(int i) { super(i); }
    ASTUnaryTilde(JSParser p, int i) { super(p, i); }

    public void interpret() throws InterpException {
	visit();
	current_line = line_num;
	jjtGetChild(0).interpret();

	Integer i = cast_int(valueOf(pop()));
	int val = ~i.intValue();
	push(new Integer(val));
    }
    public static Node jjtCreate(int id) { return new ASTUnaryTilde(id); }
    public static Node jjtCreate(JSParser p, int id) { return new ASTUnaryTilde(p, id); }
}
