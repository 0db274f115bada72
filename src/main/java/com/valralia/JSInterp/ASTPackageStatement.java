/*
 * Treats a package statement as a no-op that pushes null, giving the enclosing statement a value
 * to pop.
 */
package com.valralia.JSInterp;

public class ASTPackageStatement extends SimpleNode {
    ASTPackageStatement(int i) { super(i); }
    ASTPackageStatement(JSParser p, int i) { super(p, i); }

    public void interpret() { 
	visit();
	current_line = line_num;
	push(null);
    }
    public static Node jjtCreate(int id) { return new ASTPackageStatement(id); }
    public static Node jjtCreate(JSParser p, int id) { return new ASTPackageStatement(p, id); }
}
