package com.valralia.JSInterp;

/**
 * Plain record of gen, first, arg and a next link forming a chain.
 */
class JJJSParserCalls {
  int gen;
  Token first;
  int arg;
  JJJSParserCalls next;
}
