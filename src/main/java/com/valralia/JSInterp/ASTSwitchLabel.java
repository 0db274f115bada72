/*
 * Case or default label; interpreting it pushes its first child's value for ASTSwitchStatement to
 * compare, and is_default marks a default label.
 */
package com.valralia.JSInterp;

public class ASTSwitchLabel extends SimpleNode {
    boolean is_default;
    ASTSwitchLabel(int i) { super(i); }
    ASTSwitchLabel(JSParser p, int i) { super(p, i); }
    public void interpret() throws InterpException {
	visit();
	current_line = line_num;
	jjtGetChild(0).interpret();
    }
    public static Node jjtCreate(JSParser p, int id) { return new ASTSwitchLabel(p, id); }
}
