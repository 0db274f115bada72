/*
 * Runs a while loop: the condition is re-evaluated before each pass, the break flag is cleared
 * before each body run, and a flagged break or return ends the loop.
 */
package com.valralia.JSInterp;

public class ASTWhileStatement extends SimpleNode {
    ASTWhileStatement(int i) { super(i); }
    ASTWhileStatement(JSParser p, int i) { super(p, i); }

    public void interpret() throws InterpException { 
	visit();
	current_line = line_num;
	while(true) {
	    jjtGetChild(0).interpret();
	    if (cast_bool(valueOf(pop()))) {
		clearBreak();
		jjtGetChild(1).interpret();
		if (foundBreak() || foundReturn()) break;
	    } else 
		break;
	}
	clearBreak();
	push(null);
    }

    public static Node jjtCreate(JSParser p, int id) { return new ASTWhileStatement(p, id); }
}
