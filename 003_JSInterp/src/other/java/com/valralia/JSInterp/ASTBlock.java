/*
 * Runs a block's statements in a new variable frame and stops early on break, continue or return.
 */
package com.valralia.JSInterp;

public class ASTBlock extends SimpleNode {
	ASTBlock(int id) {
	    super(id);
    }

	ASTBlock(JSParser p, int id) {
		super(p, id);
	}

	public void interpret() throws InterpException {
      	visit();
      	current_line = line_num;
      	
		int kids = jjtGetNumChildren();
		boolean broke = false;
		boolean returned = false;
		pushVarFrame();
		clearBreak(); // clear for sub scopes
		for (int i=0; i<kids; ++i) {
		    jjtGetChild(i).interpret();
			broke = foundBreak();
			if (broke || foundContinue()) {
				break;
			}
			returned = foundReturn();
			if (returned) {
			    break;
			}
		}
		// The break and return flags are set again after the frame is popped, so the enclosing
		// code still sees them.
		popVarFrame();
		if (broke) {
			setBreak(); // reset
		}
		if (returned) {
		    setReturn();
		}
	}

	public static Node jjtCreate(JSParser p, int id) {
		return new ASTBlock(p, id);
	}
}
