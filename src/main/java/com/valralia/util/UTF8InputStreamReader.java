package com.valralia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * A Reader decoding a UTF-8 byte stream through ByteToCharUTF8. A sequence split between two reads
 * is kept for the next one; malformed input, or an incomplete sequence at the end, throws
 * MalformedInputException.
 */
public class UTF8InputStreamReader extends Reader
{
    private InputStream in;
    private ByteToCharUTF8 converter = new ByteToCharUTF8();
    private byte[] bytes = new byte[4096];
    // A read converts the saved bytes too, so up to 3 more chars than bytes.
    private char[] chars = new char[4096 + 4];
    private int charPos = 0;
    private int charEnd = 0;
    private boolean eof = false;

    public UTF8InputStreamReader(InputStream in)
    {
        super(in);
        this.in = in;
    }

    public int read(char[] cbuf, int off, int len) throws IOException
    {
        synchronized (lock)
        {
            // Loops because a fill can produce no chars when every byte read ends inside an
            // incomplete sequence.
            while (charPos == charEnd)
            {
                if (eof)
                    return -1;
                fill();
            }
            int n = Math.min(len, charEnd - charPos);
            System.arraycopy(chars, charPos, cbuf, off, n);
            charPos += n;
            return n;
        }
    }

    private void fill() throws IOException
    {
        // fill() is only reached once all chars are consumed, so the buffer restarts at 0.
        charPos = 0;
        int n = in.read(bytes, 0, bytes.length);
        if (n == -1)
        {
            eof = true;
            // After the flush eof stays true, so once these chars are read every later read
            // returns -1.
            charEnd = converter.flush(chars, 0, chars.length);
        }
        else
        {
            charEnd = converter.convert(bytes, 0, n, chars, 0, chars.length);
        }
    }

    public void close() throws IOException
    {
        in.close();
    }
}
