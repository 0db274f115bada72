/*
 * Evaluates a return: an empty expression yields null, and setReturn flags the return before the
 * value is stored.
 */
package com.valralia.JSInterp;

public class ASTReturnStatement extends SimpleNode {
    ASTReturnStatement(int i) { super(i); }
    ASTReturnStatement(JSParser p, int i) { super(p, i); }

    public void interpret() throws InterpException {
	visit();
	current_line = line_num;
	ASSERT(jjtGetNumChildren() == 2);
 	Node expr = jjtGetChild(0);
	if (expr instanceof ASTEmptyExpression) {
            push(null);
        } else {
            expr.interpret();
        }
        setReturn();
        // peek, not pop, leaves the value on the stack for the enclosing statement to discard.
        set_return_value(valueOf(peek()));
    }
    public static Node jjtCreate(JSParser p, int id) { return new ASTReturnStatement(p, id); }
}
