/*
 * Runs one statement and keeps the stack balanced: each non-block child leaves one value, which is
 * popped and discarded; a block's result is not popped.
 */
package com.valralia.JSInterp;

public class ASTStatement extends SimpleNode {
    ASTStatement(int i) { super(i); }
    ASTStatement(JSParser p, int i) { super(p, i); }

    public void interpret() throws InterpException { 
	visit();
	current_line = line_num;
	if (jjtGetNumChildren() > 0) {
	    Node child = jjtGetChild(0);
	    child.interpret();
	    if (!(child instanceof ASTBlock)) {
		pop();
	    }
	}
    }

    public static Node jjtCreate(JSParser p, int id) { return new ASTStatement(p, id); }
}
