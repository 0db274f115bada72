package com.valralia.util;

import java.io.CharConversionException;

/**
 * This exception is thrown to indicate that the output buffer is full.
 */

class ConversionBufferFullException extends CharConversionException
{
    /**
      * Constructs a <code>ConversionBufferFullException</code> with
      * no detail message.  A detail message refers to a string that
      * description of why the certain exception occurred.
      */
    public ConversionBufferFullException()
    {
        // Thrown by ByteToCharUTF8.convert with byteOff at the first byte left unconverted.
        super();
    }

    /**
      * Constructs a <code>ConversionBufferFullException</code> with the
      * specified detail message.  A detail message refers to a string that
      * description of why the certain exception occurred.
      */
    public ConversionBufferFullException(String s)
    {
        super(s);
    }
}
