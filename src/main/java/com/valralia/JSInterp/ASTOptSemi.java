/*
 * Optional semicolon node whose interpret does nothing and pushes no value onto the stack.
 */
package com.valralia.JSInterp;

public class ASTOptSemi extends SimpleNode {
    ASTOptSemi(int i) { super(i); }
    ASTOptSemi(JSParser p, int i) { super(p, i); }
    public void interpret() {
    }
    public static Node jjtCreate(int id) { return new ASTOptSemi(id); }
    public static Node jjtCreate(JSParser p, int id) { return new ASTOptSemi(p, id); }
}
