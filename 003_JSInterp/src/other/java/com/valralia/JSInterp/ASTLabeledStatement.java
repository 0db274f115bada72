/*
 * Node for a labeled statement with only constructors and factories; interpreting it uses the
 * inherited interpret method.
 */
package com.valralia.JSInterp;

public class ASTLabeledStatement extends SimpleNode {
	ASTLabeledStatement(int id) {
		super(id);
	}

	ASTLabeledStatement(JSParser p, int id) {
		super(p, id);
	}

	public static Node jjtCreate(int id) {
		return new ASTLabeledStatement(id);
	}

	public static Node jjtCreate(JSParser p, int id) {
		return new ASTLabeledStatement(p, id);
	}
}
