package com.valralia.JSInterp;

/**
 * A declared script function: its parameter names in declaration order and a copy of its body.
 */
class FunctionSym
{
  /**
   * Order matters: element i is the name of the i-th declared parameter.
   */
  String[] args;
  SimpleNode codeBlock;
}
