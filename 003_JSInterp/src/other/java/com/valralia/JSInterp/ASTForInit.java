/*
 * Runs every initializer child in order, and unlike ASTForUpdate it leaves their results on the
 * stack without popping them.
 */
package com.valralia.JSInterp;

public class ASTForInit extends SimpleNode {
	ASTForInit(int id) {
	    super(id);
    }

	ASTForInit(JSParser p, int id) {
		super(p, id);
	}

  	public void interpret() throws InterpException {
      	visit();
      	current_line = line_num;

		int kids = jjtGetNumChildren();
				
		for (int i=0; i<kids; ++i) {
		    jjtGetChild(i).interpret();
		}
	}

	public static Node jjtCreate(JSParser p, int id) {
	    return new ASTForInit(p, id);
	}
}
