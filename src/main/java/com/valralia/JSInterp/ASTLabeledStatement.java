/*
 * Defines only public constructors and no interpret behaviour of its own.
 */
package com.valralia.JSInterp;

public class ASTLabeledStatement extends SimpleNode {
  public ASTLabeledStatement(int id) {
    super(id);
  }

  public ASTLabeledStatement(JSParser p, int id) {
    super(p, id);
  }
}
