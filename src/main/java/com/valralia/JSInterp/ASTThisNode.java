/*
 * Tree node for this; it has no interpret of its own, so evaluation uses SimpleNode's behaviour.
 */
package com.valralia.JSInterp;

public class ASTThisNode extends SimpleNode {
    ASTThisNode(int i) { super(i); }
    ASTThisNode(JSParser p, int i) { super(p, i); }
    public static Node jjtCreate(int id) { return new ASTThisNode(id); }
    public static Node jjtCreate(JSParser p, int id) { return new ASTThisNode(p, id); }
}
