/*
 * Runs a try: a try frame wraps the first child and is popped on normal exit or on a
 * JavaException, which is stored in thrownException before the second child runs.
 */
package com.valralia.JSInterp;

public class ASTTryStatement extends SimpleNode {
    ASTTryStatement(int id) { super(id); }
    ASTTryStatement(JSParser p, int id) { super(p, id); }

    public void interpret() throws InterpException { 
	visit();
	current_line = line_num;
	pushTryFrame();
	try {
	    jjtGetChild(0).interpret();
	    popTryFrame();
	} catch (JavaException e) {
	    popTryFrame();
	    thrownException = e;
	    jjtGetChild(1).interpret();
	}
	push(null);
    }
    public static Node jjtCreate(int id) { return new ASTTryStatement(id); }
    public static Node jjtCreate(JSParser p, int id) { return new ASTTryStatement(p, id); }
}
