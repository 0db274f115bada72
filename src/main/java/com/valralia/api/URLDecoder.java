package com.valralia.api;

import com.valralia.util.Log;

import java.io.UnsupportedEncodingException;

/**
 * URLDecoder Class
 *
 */
public class URLDecoder {
    /** append a byte array. return the new size of the target buffer */
    private static int appendByteArray(byte[] bytes,
                                byte[] target, int size) {
        // Copies every byte of the first array into the second array at offset size, with no
        // bounds check. The caller must have sized the target for the worst case.
        System.arraycopy(bytes, 0, target, size, bytes.length);
        size += bytes.length;
        return size;
    }

    /**
     * Decode URL
     *
     * @param url URL argument
     * @param charsetName Name of encoding, e.g., "UTF8" or "JISAutoDetect".
     *                Subset of
     *                <a href="http://java.sun.com/j2se/1.4/docs/guide/intl/encoding.doc.html">supported encodings</a>.
     * @return Decoded string
     */
    public static String decode(String url, String charsetName) {
        // return value
        String ret = null;
        
        byte[] buf;
        int bufSize = 0;
        try {
            // Six bytes are reserved per input char because appendByteArray never grows buf. Each
            // input char adds the bytes of one encoded char or one decoded byte.
            buf = new byte[6 * url.length()];
            int urlLen   = url.length();

            // " "
            byte[] SP = (new String(" ")).getBytes(charsetName);

            // one character(not URL-encoded)
            String oneChar;

	    // url decoding
	    for (int i=0;i<urlLen;i++) {
		char character = url.charAt(i);

		switch(character) {
		case '+':
		    // A '+' is a space, and it is written as the charset's own bytes for " ".
		    bufSize = appendByteArray(SP, buf, bufSize);
		    break;
		case '%':
		    if (i < urlLen - 3) {
			// convert it to byte array
			buf[bufSize++] = (byte)Integer.parseInt(url.substring(i+1,i+3), 16);
			i += 2;
			break;
		    }
		    if (i < urlLen - 2) {
			buf[bufSize++] = (byte)Integer.parseInt(url.substring(i+1), 16);
			i += 2;
		    }
		    i += 2;
		    break;
		default:
		    oneChar = String.valueOf(character);
                    // A plain char is re-encoded in the target charset, so that it joins the raw
                    // %XX bytes in a single byte stream.
                    byte[] v = oneChar.getBytes(charsetName);
		    bufSize = appendByteArray(v, buf, bufSize);
		    break;
		}
	    }
	    // All bytes are decoded in one pass, so consecutive escapes form multibyte chars. For
	    // example, "%C3%A9" with "UTF8" becomes one char.
	    ret = new String(buf, 0, bufSize, charsetName);
        } catch (UnsupportedEncodingException e) {
            Log.printStackTrace(e);
            // An unsupported charset name gives back the input unchanged.
            ret = url;
        }

        return ret;
    }

    /**
     * Decodes each command-line argument as UTF8 and prints "arg -> result". A failure prints the
     * exception and moves on to the next argument.
     */
    public static void main(String[] args) {
	for (int i=0;i<args.length;i++) {
	    try {
		System.out.println(args[i] + " -> " + decode(args[i], "UTF8"));
	    } catch (Exception e) {
		System.out.println(e);
	    }
	}
    }
}
