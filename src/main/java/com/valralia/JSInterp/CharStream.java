package com.valralia.JSInterp;

// The character stream the parser reads: the methods ReaderCharStream implements.
public interface CharStream {
  char readChar() throws java.io.IOException;
  int getColumn();
  int getLine();
  int getEndColumn();
  int getEndLine();
  int getBeginColumn();
  int getBeginLine();
  void backup(int amount);
  /**
   * BeginToken marks where a token starts; GetImage returns the text read since that mark.
   */
  char BeginToken() throws java.io.IOException;
  String GetImage();
  char[] GetSuffix(int len);
  void Done();
}
