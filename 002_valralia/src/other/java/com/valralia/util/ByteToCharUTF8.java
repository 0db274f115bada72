package com.valralia.util;

/**
* Converts UTF-8 bytes to unicode chars.  The converter is designed to
* handle buffered I/O: bytes of an incomplete sequence at the end of
* one input buffer are saved and completed by the next call.
*/

class ByteToCharUTF8 {
    private int savedSize = 0;
    private byte savedBytes[] = new byte[5];

    protected int charOff;
    protected int byteOff;

    // lets a subclass figure out the length of the bad input
    // after a MalformedInputException occurs.
    protected int badInputLength;

    /**
     * Creates a ByteToCharUTF8 converter for use with buffered I/O.
     */
    public ByteToCharUTF8() {
    }

    public int convert(byte[] b, int off, int len, char[] c, int coff,
		       int cBufSize)
	throws MalformedInputException, ConversionBufferFullException {
	char buf2chars[] = new char[2]; // in surrogate case we get two chars
	int buf2CharsLen;
	int adjust = 0; // adjustment when partially consuming a conversion
	int saved = savedSize;

	// First see if we have anything saved from the last buffer
	if (savedSize != 0) {
	    byte nb[] = new byte[len - off + savedSize];
	    for (int i = 0; i < savedSize; i++)
		nb[i] = savedBytes[i];
	    System.arraycopy(b, off, nb, savedSize, len - off);
	    adjust = off - savedSize;
	    b = nb; off = 0; len = nb.length;
	    savedSize = 0;
	}

	charOff = coff;
	for (byteOff = off; byteOff < len; ) {
	    int thisByteOff = byteOff;
	    int byte1 = (int)b[byteOff++] & 0xff;
	    if ((byte1 & 0x80) == 0x00) {
		// One byte encode
		buf2chars[0] = (char) byte1;
		buf2CharsLen = 1;
	    } else if ((byte1 & 0xe0) == 0xc0) {
		// two byte encode
		if (byteOff < len) {
		    int byte2 = (int)b[byteOff++] & 0xff;
		    if ((byte2 & 0xc0) == 0x80) {
			buf2chars[0] = (char) (((byte1&0x1f) << 6) | (byte2&0x3f));
			buf2CharsLen = 1;
		    } else {
			badInputLength = 2;
			byteOff += adjust;
			throw new MalformedInputException();
		    }
		} else { // byteOff >= len
		    savedSize = 1;
		    savedBytes[0] = (byte) byte1;
		    break;
		}
	    } else if ((byte1 & 0xf0) == 0xe0) {
		// three byte encode
		if (byteOff + 1 < len) {
		    int byte2 = (int)b[byteOff++] & 0xff;
		    int byte3 = (int)b[byteOff++] & 0xff;
		    if (((byte2&0xc0) == 0x80) && ((byte3&0xc0) == 0x80)) {
			buf2chars[0] = (char) (((byte1&0xf) << 12) | ((byte2&0x3f)<<6) | (byte3&0x3f));
			buf2CharsLen = 1;
		    } else {
			badInputLength = 3;
			byteOff += adjust;
			throw new MalformedInputException();
		    }
		} else { // byteOff+1 >= len) {
		    savedBytes[0] = (byte) byte1;
		    if (byteOff >= len) {
			savedSize = 1;
			break;
		    } else {
			savedSize = 2;
			savedBytes[1] = b[byteOff++]; 
			break;
		    }
		}
	    } else if ((byte1 & 0xf8) == 0xf0) {
		// Use surrogate pair encode
		if (byteOff+2 < len) {
		    int byte2 = (int)b[byteOff++] & 0xff;
		    int byte3 = (int)b[byteOff++] & 0xff;
		    int byte4 = (int)b[byteOff++] & 0xff;
		    if (((byte2&0xc0) == 0x80) && ((byte3&0xc0) == 0x80) && ((byte4&0xc0) == 0x80)) {
			// We have a valid four byte UTF-8 sequence - split it into a surrogate pair
			int surr = ((byte1&0x7) << 18) | ((byte2&0x3f) << 12) |
			    ((byte3&0x3f) << 6) | (byte4&0x3f);
			buf2chars[0] = (char) ((surr - 0x10000)/0x400 + 0xd800);
			buf2chars[1] = (char) ((surr - 0x10000)%0x400 + 0xdc00);
			buf2CharsLen = 2;
		    } else {
			badInputLength = 4;
			byteOff += adjust;
			throw new MalformedInputException();
		    }
		} else { // byteOff+2 >= len
		    savedBytes[0] = (byte)byte1;
		    if (byteOff >= len) {
			savedSize = 1;
			break;
		    } else if (byteOff+1 >= len) {
			savedSize = 2;
			savedBytes[1] = b[byteOff++];
			break;
		    } else { // byteOff+2 >= len
			savedSize = 3;
			savedBytes[1] = b[byteOff++];
			savedBytes[2] = b[byteOff++];
			break;
		    }
		}
	    } else {
		// Five and six byte encodes are not technically valid.
		badInputLength = 1;
		byteOff += adjust;
		throw new MalformedInputException("" +
						   "byteOff=" + byteOff +
						   " byte1=0x" +
						   Integer.toHexString(byte1));
	    }
	    // if we got here, we have a valid
	    // UTF-8 buffer - now convert it
	    if (charOff+buf2CharsLen > cBufSize) {
		// a sequence begun in the saved bytes keeps them saved
		if (thisByteOff < saved) {
		    savedSize = saved;
		    thisByteOff = saved;
		}
		byteOff = thisByteOff;
		byteOff += adjust;
		throw new ConversionBufferFullException();
	    }
	    for (int i = 0; i < buf2CharsLen; i++)
		c[charOff+i] = buf2chars[i];
	    charOff += buf2CharsLen;
	}
	byteOff += adjust;
	return (charOff - coff);
    }

    public int nextCharIndex() {
	return charOff;
    }

    /**
     * Resets the converter.  Throws a MalformedInputException if bytes
     * of an incomplete sequence are still saved.
     */
    public int flush(char[] output, int op, int ol) 
    throws MalformedInputException, ConversionBufferFullException {

    /* saved bytes of an incomplete sequence are dropped and reported */
    if(savedSize != 0) {
        savedSize = 0;
        badInputLength = 0;
        throw new MalformedInputException();
    }

    /* reset byteOff and charOff so they can be reused for the next call */
    charOff = 0;
    byteOff = 0;

    return 0;
    }

    public int nextByteIndex() {
	return byteOff;
    }
}
