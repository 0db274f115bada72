/*
 * Implements typeof by testing the value's Java class in order: NullConstant gives object, Boolean
 * boolean, any Number number, String string; anything else, including a Character (not a Number in
 * Java) or another Java object, gives undefined.
 */
package com.valralia.JSInterp;

public class ASTTypeofNode extends SimpleNode {
    ASTTypeofNode(int i) { super(i); }
    ASTTypeofNode(JSParser p, int i) { super(p, i); }
    public void interpret() throws InterpException {
	visit();
	current_line = line_num;
	ASSERT(jjtGetNumChildren() == 1);
	jjtGetChild(0).interpret();
	Object op = valueOf(pop());
	if (op instanceof NullConstant) {
	    push(new String("object"));
	} else if (op instanceof Boolean) {
	    push(new String("boolean"));
	} else if (op instanceof Number) {
	    push(new String("number"));
	} else if (op instanceof String) {
	    push(new String("string"));
	} else {
	    push(new String("undefined"));
	}
    }
    public static Node jjtCreate(int id) { return new ASTTypeofNode(id); }
    public static Node jjtCreate(JSParser p, int id) { return new ASTTypeofNode(p, id); }
}
