/*
 * Percent-encodes a string for URLs. ASCII letters, digits and the characters . - * _ pass through
 * unchanged, and a space becomes '+'. Any other character is converted to its bytes in the named
 * charset, and each byte is written as '%' plus two lowercase hex digits; for example, 'é' in
 * UTF-8 gives "%c3%a9". An unsupported charset name is logged and the input is returned unchanged.
 */
package com.valralia.api;

import com.valralia.util.Log;

import java.io.UnsupportedEncodingException;

/**
 * URLEncoder Class
 *
 */
public class URLEncoder {
    /**
     * Encode URL
     *
     * @param url URL argument
     * @param charsetName Name of encoding, e.g., "UTF8" or "JISAutoDetect".
     *                Subset of
     *                <a href="http://java.sun.com/j2se/1.4/docs/guide/intl/encoding.doc.html">supported encodings</a>.
     * @return Encoded string
     */
    public static String encode(String url, String charsetName) {
        // result
        StringBuffer ret = null;

        try {
            ret = new StringBuffer();

            StringBuffer hexBuf;
            
            // one character(not URL-encoded)
            String oneChar;
            for (int i = 0; i < url.length(); i++) {
		char character = url.charAt(i);
		if (('a'<=character && character<='z') ||
		    ('A'<=character && character<='Z') ||
		    ('0'<=character && character<='9') || '.'==character || '-'==character || '*'==character || '_'==character) {
		    ret.append(character);
                } else if (' '==character) {
                    ret.append('+');
                } else {
                    oneChar = String.valueOf(character);
		    byte[] vals = oneChar.getBytes(charsetName);
		    for (int j=0;j<vals.length;j++) {
                        // Masking with 0xff turns a negative byte into 0–255, and the padding loop
                        // makes a small value such as 0x0a print as "0a".
                        hexBuf = new StringBuffer(Integer.toHexString(vals[j] & 0xff));
                        while (hexBuf.length() < 2) {
                            hexBuf.insert(0, '0');
                        }
			ret.append('%');
                        ret.append(hexBuf);
		    }
		}

	    }
	} catch (UnsupportedEncodingException e) {
	    Log.printStackTrace(e);
	    return url;
	}

	return ret.toString();
    }
}
