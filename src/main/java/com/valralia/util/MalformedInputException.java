package com.valralia.util;

import java.io.IOException;

/**
 * This exception is thrown to indicate that the input buffer contains
 * malformed data.
 */

class MalformedInputException extends IOException
{
    /**
     * Constructs a <code>MalformedInputException</code> with
     * no detail message.  A detail message refers to a string that
     * description of why the certain exception occurred.
     */
    public MalformedInputException()
    {
	    // Thrown by ByteToCharUTF8, with badInputLength giving the number of suspect bytes at
	    // nextByteIndex.
	    super();
    }

    /**
     * Constructs a <code>MalformedInputException</code> with the
     * specified detail message.  A detail message refers to a string that
     * description of why the certain exception occurred.
     */
    public MalformedInputException(String s)
    {
	    super(s);
    }
}
