/*
 * Does nothing at run time beyond recording the current line, and pushes null so that it leaves a
 * value like other statements.
 */
package com.valralia.JSInterp;

public class ASTImportStatement extends SimpleNode {
	ASTImportStatement(int id) {
		super(id);
	}

	ASTImportStatement(JSParser p, int id) {
		super(p, id);
	}

	public void interpret() {
	    visit();
		current_line = line_num;
		
		push(null);
	}
	
	public static Node jjtCreate(int id) {
		return new ASTImportStatement(id);
	}

	public static Node jjtCreate(JSParser p, int id) {
		return new ASTImportStatement(p, id);
	}
}
