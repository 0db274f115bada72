/*
 * Declares a variable from the name pushed by the first child and an optional initializer; without
 * one it starts as Integer 0.
 */
package com.valralia.JSInterp;

public class ASTVariableDeclarator extends SimpleNode {
    ASTVariableDeclarator(int i) { super(i); }
    ASTVariableDeclarator(JSParser p, int i) { super(p, i); }

    public void interpret() throws InterpException {
	visit();
	current_line = line_num;
	jjtGetChild(0).interpret();

	Object name = pop();
	Object val;
	if (jjtGetNumChildren() == 2) {
	    jjtGetChild(1).interpret();
	    val = pop();
	} else {
	    val = new Integer(0);
	}
	// Both name and value are the raw popped objects, not passed through valueOf.
	declareVariable(name, val);
    }

    public static Node jjtCreate(JSParser p, int id) { return new ASTVariableDeclarator(p, id); }
}
