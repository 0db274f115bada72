package com.valralia.util;

/** Specific conversion from UTF8 byte stream back to UTF-16 char.
  */
class ByteToCharUTF8
{
    /** Return the index of the next character. */
    public int nextCharIndex() {return(charOff);}

    /** Return the index of the next byte. */
    public int nextByteIndex() {return(byteOff);}

    /**
     * Output and input positions after the last convert or flush, relative to the caller's arrays.
     */
    protected int charOff;
    protected int byteOff;

    /** Contains length of bad input buffer, if a MalformedInputException is
     *  thrown.  It will be less than or equal to 4, representing the number of
     *  bytes from the input starting at nextByteIndex which might be
     *  incorrectly decoded.
     */
    protected int badInputLength;

    // Set default saved state
    private int savedSize = 0;

    // At most 3 bytes are saved
    private byte[] savedBytes = new byte[5];

    /** Create new stateful byte buffer converter. */
    public ByteToCharUTF8()
    {
    }

    /** Flush; complains about an incomplete UTF-8 sequence left over. */
    public int flush(char[] outbuf, int outStart, int outEnd)
        throws MalformedInputException, ConversionBufferFullException
    {
        // Bytes still saved at flush belong to an incomplete sequence, so they are discarded and
        // reported as malformed.
        if( savedSize != 0 )
        {
            savedSize = 0;
            badInputLength = 0;
            throw new MalformedInputException();
        }
        else
        {
            charOff = 0;
            byteOff = 0;
            return(0);
        }
    }

    /** Convert block of bytes to char, maintaining state for storage of
     *  leftover bytes in multi-byte UTF8 encoding not yet complete.  The
     *  state allows continued conversion of the intermediate bytes with a
     *  new block.
     *
     * @throws ConversionBufferFullException if the output buffer has no
     * room for the next character.
     */
    public int convert(byte[] inbuf, int inStart, int inEnd,
                                        char[] outbuf, int outStart, int outEnd)
        throws MalformedInputException, ConversionBufferFullException
    {
        int byte1, byte2, byte3, byte4;
        // Room for two chars, because a four-byte sequence yields a surrogate pair.
        char[] charbuf = new char[2];
        int charNum;
        int byteDelta = 0;
        int saved = savedSize;

        // Check for previous save, and setup buffer
        if(savedSize!=0)
        {
            // Saved bytes are placed in front of the new input so a sequence split across calls
            // decodes whole.
            int len = inEnd - inStart + savedSize;
            byte[] intBuf = new byte[len];
            for(int i=0; i<savedSize; i++)
            {
                intBuf[i] = savedBytes[i];
            }
            System.arraycopy(inbuf, inStart, intBuf, savedSize,(inEnd - inStart));
            // Offsets into the merged buffer run savedSize ahead of the caller's offsets from
            // inStart; adding this delta before each return or throw maps them back.
            byteDelta = inStart - savedSize;
            inbuf = intBuf;
            inStart = 0;
            inEnd = intBuf.length;
            savedSize = 0;
        }

        charOff = outStart;
        byteOff = inStart;

        while(byteOff < inEnd)
        {
            int startOff = byteOff;

            // Read first byte
            byte1 = inbuf[byteOff++] & 0xFF;
            if((byte1 & 0x80) == 0)
            { // single byte in UTF8
                charbuf[0] = (char)byte1;
                charNum = 1;
            }
            else
            {
                if((byte1 & 0xE0) == 0xC0)
                { // Two byte in UTF8
                    // A lead byte at the end of input is saved for the next call rather than
                    // rejected.
                    if(byteOff >= inEnd)
                    {
                        savedSize = 1;
                        savedBytes[0] = (byte)byte1;
                        break;
                    }
                    byte2 = inbuf[byteOff++] & 0xFF;
                    if((byte2 & 0xC0) != 0x80)
                    {
                        badInputLength = 2;
                        byteOff += byteDelta;
                        throw new MalformedInputException();
                    }
                    // For example, C3 A9 gives ((0x03)<<6)|0x29 = 0xE9.
                    charbuf[0] = (char)(((byte1 & 0x1f) << 6) | (byte2 & 0x3f));
                    charNum = 1;
                }
                else if((byte1 & 0xf0) == 0xE0)
                { // three byte UTF8

                    // check first if there's room to read 2 bytes, or save
                    if(byteOff +1 >= inEnd)
                    {
                        // If not, then save remainder bytes in savior buffer
                        savedBytes[0] = (byte)byte1;
                        if(byteOff >= inEnd)
                        {
                            savedSize = 1;
                            break;
                        }
                        else
                        {
                            // Must be just one byte left, save it.
                            savedSize = 2;
                            savedBytes[1] = inbuf[byteOff++];
                            break;
                        }
                    }
                    byte2 = inbuf[byteOff++] & 0xFF;
                    byte3 = inbuf[byteOff++] & 0xFF;

                    if(((byte2 & 0xC0) != 0x80)||((byte3 & 0xC0) != 0x80))
                    {
                        badInputLength = 3;
                        byteOff += byteDelta;
                        throw new MalformedInputException();
                    }
                    charbuf[0] = (char)(((byte1 & 0xf) << 12)
                                            | ((byte2 & 0x3f) << 6)
                                            |(byte3 & 0x3f));
                    charNum = 1;
                }
                else if((byte1 & 0xf8) == 0xF0)
                { // four byte UTF8

                    // first check if there's room to read 3 bytes

                    if(byteOff + 2 >= inEnd)
                    {
                        // If not, then save remainder bytes in savior buffer
                        savedBytes[0] = (byte)byte1;
                        if(byteOff >= inEnd)
                        {
                            savedSize = 1;
                            break;
                        }
                        else
                        {
                            if(byteOff +1 >= inEnd)
                            { // Save last two bytes
                                savedSize = 2;
                                savedBytes[1] = inbuf[byteOff++];
                                break;
                            }
                            else // Save last three bytes
                            {
                                savedSize = 3;
                                savedBytes[1] = inbuf[byteOff++];
                                savedBytes[2] = inbuf[byteOff++];
                                break;
                            }
                        }
                    }

                    byte2 = inbuf[byteOff++] & 0xFF;
                    byte3 = inbuf[byteOff++] & 0xFF;
                    byte4 = inbuf[byteOff++] & 0xFF;

                    if(((byte2 & 0xC0) != 0x80)
                        ||((byte3 & 0xC0) != 0x80)
                        ||((byte4 & 0xC0) != 0x80) )
                    {
                        badInputLength = 4;
                        byteOff += byteDelta;
                        throw new MalformedInputException();
                    }
                    // Bits from four bytes; F0 9F 98 80 gives 0x1F600.
                    int scalar = ( ((7 & byte1) << 18)
                                | ((0x3F & byte2) << 12)
                                | ((0x3F & byte3) << 6)
                                |  (0x3F & byte4));

                    // Now need to split this into surrogate pair in UTF-16
                    charbuf[0] = (char)(0xd800 + ((scalar - 0x10000)/1024));
                    charbuf[1] = (char)(0xdc00 + ((scalar - 0x10000) % 1024));
                    charNum = 2;
                }

                else
                {//error
                    // Covers stray continuation bytes and lead bytes above F7.
                    badInputLength = 1;
                    byteOff += byteDelta;
                    throw new MalformedInputException("byteOff=" + byteOff
                                + " byte1=0x" + Integer.toHexString(byte1));
                }
            }
            if(charOff+ charNum > outEnd)
            {
                // Rewinds to the start of this sequence so a retry with a larger buffer decodes it
                // again; a sequence begun in the saved bytes keeps them saved.
                if(startOff < saved)
                {
                    savedSize = saved;
                    startOff = saved;
                }
                byteOff = startOff;
                byteOff += byteDelta;
                throw new ConversionBufferFullException();
            }
            for(int i=0; i<charNum; i++)
                outbuf[charOff+i] = charbuf[i];
            charOff += charNum;
        }

        byteOff += byteDelta;

        return(charOff - outStart);
    }

}
