package com.valralia.JSInterp;

/**
 * Name node whose name ASTCatchStatement declares as the caught-exception variable.
 */
public class ASTExceptionId extends ASTName {
  ASTExceptionId(int id) {
    super(id);
  }

  ASTExceptionId(JSParser p, int id) {
    super(p, id);
  }
}
