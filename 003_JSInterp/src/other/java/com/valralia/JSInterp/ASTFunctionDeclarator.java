/*
 * Interprets each child in order and leaves all their results on the stack, where
 * ASTFunctionDeclaration pops them as parameter names above a function name.
 */
package com.valralia.JSInterp;

public class ASTFunctionDeclarator extends SimpleNode {
	ASTFunctionDeclarator(int id) {
	    super(id);
	}

	ASTFunctionDeclarator(JSParser p, int id) {
	    super(p, id);
	}

	public void interpret() throws InterpException {
	    visit();
	    current_line = line_num;

	    int kids = jjtGetNumChildren();
	    for (int i = 0; i < kids; ++i) {
	        jjtGetChild(i).interpret();
	    }
	}

	public static Node jjtCreate(JSParser p, int id) {
		return new ASTFunctionDeclarator(p, id);
	}
}
