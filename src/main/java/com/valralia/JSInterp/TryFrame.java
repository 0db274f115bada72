package com.valralia.JSInterp;

/**
 * One saved (variable frame, operand stack top) pair of the try stack; tf_next links to the outer
 * try.
 */
class TryFrame
{
  TryFrame tf_next;
  VarFrame var_frame;
  /**
   * Operand stack height at the moment this try frame was saved.
   */
  int stack_top;
}
