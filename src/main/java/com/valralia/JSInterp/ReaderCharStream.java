/*
 * Feeds characters from a Reader to a tokenizer through a circular buffer that stores a line and a
 * column for each buffered character. readChar either replays characters pushed back with backup,
 * or takes new ones, calling FillBuff when it runs past the data read so far. FillBuff wraps
 * around, reuses the space before tokenBegin, or grows the buffer by 2048 through ExpandBuff so
 * that characters from tokenBegin on stay in place. BeginToken marks where a token starts for
 * GetImage, GetSuffix and the begin getters. End of input shows up as an IOException from
 * readChar.
 */
package com.valralia.JSInterp;

import java.io.IOException;
import java.io.Reader;

/** An implementation of interface CharStream, where the data is read from a Reader. */

public class ReaderCharStream implements CharStream {
  /**
   * A line advance is put off until the character after a newline, so the newline itself still
   * belongs to its own line. For "\r\n", the '\r' sets prevCharIsCR and the '\n' turns it into
   * prevCharIsLF, so the pair counts as one line.
   */
  private final void UpdateLineColumn(char c)
  {
    column++;
    if (prevCharIsLF)
    {
      prevCharIsLF = false;
      // Sets column to 1 and adds that 1 to line in one step.
      line += (column = 1);
    }
    else if (prevCharIsCR)
    {
      prevCharIsCR = false;
      if (c == '\n')
      {
        prevCharIsLF = true;
      }
      else
        line += (column = 1);
    }

    switch (c)
    {
      case '\r' : prevCharIsCR = true;
                  break;
      case '\n' : prevCharIsLF = true;
                  break;
      // Moves to the next multiple of 8. A tab at column 1 goes to 0 and then to 8, and a tab at
      // column 9 goes to 8 and then to 16.
      case '\t' : column--;
                  column += (8 - (column & 07));
                  break;
     default :
                  break;
    }

    // The position is stored per buffer slot, so replayed characters and token starts can report
    // where they came from.
    bufline[bufpos] = line;
    bufcolumn[bufpos] = column;
  }

  /**
   * All four getters report the last character read; the end variants return the same values as
   * getLine and getColumn.
   */
  public final int getLine() { return bufline[bufpos]; }
  public final int getEndLine() { return bufline[bufpos]; }
  public final int getColumn() { return bufcolumn[bufpos]; }
  public final int getEndColumn() { return bufcolumn[bufpos]; }

  int bufsize;
  /**
   * available is the limit FillBuff may read up to this round. After wrapping it can be less than
   * bufsize, so that reading stops before tokenBegin.
   */
  int available;
  int tokenBegin;
  /**
   * Starts at -1 so the first readChar moves to slot 0.
   */
  private int bufpos = -1;
  private int bufline[];
  private int bufcolumn[];

  private int column = 0;
  private int line = 1;

  private boolean prevCharIsCR = false;
  private boolean prevCharIsLF = false;

  private Reader inputStream;

  private char[] buffer;
  /**
   * maxNextCharInd is one past the last character taken from the Reader. inBuf counts pushed-back
   * characters still to be replayed.
   */
  private int maxNextCharInd = 0;
  private int inBuf = 0;

  public ReaderCharStream(Reader dstream, int startline,
			int startcolumn, int buffersize)
  {
    inputStream = dstream;
    line = startline;
    column = startcolumn - 1;

    available = bufsize = buffersize;
    buffer = new char[buffersize];
    bufline = new int[buffersize];
    bufcolumn = new int[buffersize];
  }

  public ReaderCharStream(Reader dstream)
  {
    // Line starts at 1 and column at 0 here, so the first character reads as line 1, column 0 until
    // a newline is seen.
    this(dstream, 1, 0, 4096);
  }

  /**
   * With wrapAround, the token runs from tokenBegin to the buffer end and then from 0 to bufpos.
   * Both pieces are copied so the token starts at 0. For example, with bufsize 4096, tokenBegin
   * 4000 and bufpos 50, 96 tail characters and 50 head characters are copied and bufpos becomes
   * 146.
   */
  private final void ExpandBuff(boolean wrapAround)
  {
    char[] newbuffer = new char[bufsize + 2048];
    int newbufline[] = new int[bufsize + 2048];
    int newbufcolumn[] = new int[bufsize + 2048];

    try
    {
      if (wrapAround)
      {
        System.arraycopy(buffer, tokenBegin, newbuffer, 0, bufsize - tokenBegin);
        System.arraycopy(buffer, 0, newbuffer, bufsize - tokenBegin, bufpos);
        buffer = newbuffer;

        System.arraycopy(bufline, tokenBegin, newbufline, 0, bufsize - tokenBegin);
        System.arraycopy(bufline, 0, newbufline, bufsize - tokenBegin, bufpos);
        bufline = newbufline;

        System.arraycopy(bufcolumn, tokenBegin, newbufcolumn, 0, bufsize - tokenBegin);
        System.arraycopy(bufcolumn, 0, newbufcolumn, bufsize - tokenBegin, bufpos);
        bufcolumn = newbufcolumn;

        maxNextCharInd = (bufpos += (bufsize - tokenBegin));
      }
      else
      {
        System.arraycopy(buffer, tokenBegin, newbuffer, 0, bufsize - tokenBegin);
        buffer = newbuffer;

        System.arraycopy(bufline, tokenBegin, newbufline, 0, bufsize - tokenBegin);
        bufline = newbufline;

        System.arraycopy(bufcolumn, tokenBegin, newbufcolumn, 0, bufsize - tokenBegin);
        bufcolumn = newbufcolumn;

        // Without wrapping, the token is shifted down to slot 0 and bufpos moves back by
        // tokenBegin.
        maxNextCharInd = (bufpos -= tokenBegin);
      }
    }
    catch (Throwable t)
    {
      throw new Error(t.getMessage());
    }


    bufsize += 2048;
    available = bufsize;
    tokenBegin = 0;
  }

  private final void FillBuff() throws IOException
  {
    // This runs only when reading has reached available. If the whole buffer is in use, it
    // restarts at 0 when more than 2048 slots before tokenBegin are free. It also restarts when
    // tokenBegin is -1, since there is no token to keep. Otherwise it grows. If it has already
    // wrapped, it reads to the end once tokenBegin is behind the write point, grows when the gap
    // up to tokenBegin is under 2048, and otherwise reads only up to tokenBegin.
    if (maxNextCharInd == available)
    {
      if (available == bufsize)
      {
        if (tokenBegin > 2048)
        {
          maxNextCharInd = 0;
          bufpos = 0;
          available = tokenBegin;
        }
        else if (tokenBegin < 0)
          maxNextCharInd = bufpos = 0;
        else
          ExpandBuff(false);
      }
      else if (available > tokenBegin)
        available = bufsize;
      else if ((tokenBegin - available) < 2048)
        ExpandBuff(true);
      else
        available = tokenBegin;
    }

    int i;
    try {
      // Reads into the free span from maxNextCharInd to available; -1 means end of input, which
      // closes the Reader and is reported as an IOException.
      if ((i = inputStream.read(buffer, maxNextCharInd,
                                    available - maxNextCharInd)) == -1)
      {
        inputStream.close();
        throw new IOException();
      }
      else
        maxNextCharInd += i;
      return;
    }
    catch(IOException e) {
      // Undoes readChar's advance. backup(0) wraps a bufpos of -1 to bufsize - 1. If BeginToken is
      // in progress, tokenBegin is pointed at that slot so the begin getters index a valid entry.
      --bufpos;
      backup(0);
      if (tokenBegin == -1)
        tokenBegin = bufpos;
      throw e;
    }
  }

  public final char readChar() throws IOException
  {
      char c;

    // Replayed characters skip UpdateLineColumn because their slots already hold their line and
    // column.
    if (inBuf > 0)
    {
      --inBuf;

      if (bufpos == bufsize - 1)
        bufpos = 0;
      else
        ++bufpos;

      return buffer[bufpos];
    }

    if (++bufpos >= maxNextCharInd)
      FillBuff();

    c = buffer[bufpos];

    UpdateLineColumn(c);
    return (c);
  }

  /**
   * If the token wrapped past the buffer end, the image is joined from two pieces. For example,
   * with bufsize 4096, tokenBegin 4090 and bufpos 3, it takes 6 characters from the tail and 4
   * from the head.
   */
  public final String GetImage()
  {
    if (bufpos >= tokenBegin)
      return new String(buffer, tokenBegin, bufpos - tokenBegin + 1);
    else
      return new String(buffer, tokenBegin, bufsize - tokenBegin) +
                            new String(buffer, 0, bufpos + 1);
  }

  /**
   * Returns the last len characters ending at bufpos. If fewer than len lie at or before bufpos,
   * the rest comes from the buffer end. For example, bufpos 1 and len 5 take 3 characters from
   * bufsize - 3 and then slots 0 and 1.
   */
  public final char[] GetSuffix(int len)
  {
    char[] ret = new char[len];

    if ((bufpos + 1) >= len)
      System.arraycopy(buffer, bufpos - len + 1, ret, 0, len);
    else
    {
      System.arraycopy(buffer, bufsize - (len - bufpos - 1), ret, 0,
                                                        len - bufpos - 1);
      System.arraycopy(buffer, 0, ret, len - bufpos - 1, bufpos + 1);
    }

    return ret;
  }

  /**
   * Drops the arrays; any later read or getter call will fail.
   */
  public void Done()
  {
    buffer = null;
    bufline = null;
    bufcolumn = null;
  }

  /**
   * Moves bufpos back with wrap-around, and inBuf makes readChar replay those characters. A value
   * of 0 only fixes a negative bufpos.
   */
  public final void backup(int amount) {

    inBuf += amount;
    if ((bufpos -= amount) < 0)
      bufpos += bufsize;
  }

  public final char BeginToken() throws IOException
  {
    char c;
    // -1 tells FillBuff that there is no token to preserve while the first character is read.
    tokenBegin = -1;
    c = readChar();
    tokenBegin = bufpos;

    return (c);
  }

  /**
   * Reports the line and column stored for the first character of the current token.
   */
  public final int getBeginLine() {
    return bufline[tokenBegin];
  }

  public final int getBeginColumn() {
    return bufcolumn[tokenBegin];
  }

}
