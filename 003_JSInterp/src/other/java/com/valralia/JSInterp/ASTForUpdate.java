/*
 * Evaluates each update expression in order and pops its result, so the update leaves nothing on
 * the stack between iterations.
 */
package com.valralia.JSInterp;

public class ASTForUpdate extends SimpleNode {
	ASTForUpdate(int id) {
	    super(id);
    }

	ASTForUpdate(JSParser p, int id) {
		super(p, id);
	}

  	public void interpret() throws InterpException {
      	visit();
      	current_line = line_num;
      	
		int kids = jjtGetNumChildren();
				
		for (int i=0; i<kids; ++i) {
		    jjtGetChild(i).interpret(); // leave result
		    pop();
		}
  	}
    public static Node jjtCreate(JSParser p, int id) {
        return new ASTForUpdate(p, id);
    }
}
