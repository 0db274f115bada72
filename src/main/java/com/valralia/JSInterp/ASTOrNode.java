/*
 * Evaluates a short-circuit or: the right child runs only when cast_bool of the left value is
 * false, and a Boolean is pushed either way.
 */
package com.valralia.JSInterp;

public class ASTOrNode extends SimpleNode {
    ASTOrNode(int i) { super(i); }
    ASTOrNode(JSParser p, int i) { super(p, i); }

    public void interpret() throws InterpException {
	visit();
	current_line = line_num;
	jjtGetChild(0).interpret();
	if (cast_bool(valueOf(pop()))) {
	    push(new Boolean(true));
	    return;
	}
	jjtGetChild(1).interpret();
	push(cast_bool(valueOf(pop())));
    }

    public static Node jjtCreate(JSParser p, int id) { return new ASTOrNode(p, id); }
}
