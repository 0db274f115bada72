/*
 * Holds an int dir and defines no factory or interpret method.
 */
package com.valralia.JSInterp;

public class ASTIncDec extends SimpleNode {
  int dir;
  
  ASTIncDec(int id) {
    super(id);
  }
}
