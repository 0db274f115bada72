package com.valralia.JSInterp;

import java.io.UnsupportedEncodingException;

/**
 *	According to 'URLEncoder' JavaDoc from JDK:
 *
 *
 *	Utility class for HTML form decoding. This class contains static methods for decoding a String from the
 *	application/x-www-form-urlencoded MIME format.
 * 	When encoding a String, the following rules apply:
 *
 *    	1. The alphanumeric characters "a" through "z", "A" through "Z" and "0" through "9" remain the same.
 *    	2. The special characters ".", "-", "*", and "_" remain the same.
 *    	3. The space character " " is converted into a plus sign "+".
 *    	4. All other characters are unsafe and are first converted into one or more bytes using some encoding
 *		   scheme. Then each byte is represented by the 3-character string "%xy", where xy is the two-digit
 *		   hexadecimal representation of the byte. The recommended encoding scheme to use is UTF-8. However,
 *		   for compatibility reasons, if an encoding is not specified, then the default encoding of the platform
 *		   is used.
 *
 */

public class URLDecoder {

	public static String decode(String param, String enc) {

		try {

			// buffer to hold decoded string

			byte[] result = new byte[param.length()*6];

			int i = 0;
			int int_result;
			int wordsCnt = param.length();

			// decoded spaces

			byte[] spacesBytes = new String(" ").getBytes(enc);

			for (int idx = 0; idx < wordsCnt; idx++){

				char c = param.charAt(idx);

				switch (c){

					case '%':
						// Only when at least three chars follow the '%' are exactly two hex digits
						// taken. For example, "%41" then gives one byte, 0x41.
						if (idx<wordsCnt-3){
							int_result = Integer.parseInt(param.substring(idx+1, idx+3), 16);
							result[i++] = (byte)int_result;
							idx+=2; break;
						} else	{
							if (idx<wordsCnt-2){
								// The parse uses all remaining text. A non-hex digit throws
								// NumberFormatException, which is not caught here.
								int_result = Integer.parseInt(param.substring(idx+1), 16);
								result[i++] = (byte)int_result;
								idx+=2; break;
							}
						}
						// A '%' with fewer than two chars after it is dropped along with what
						// follows it.
						idx+=2; break;

					case '+':
						i = byteCopy(spacesBytes, result, i); break;

					default:
						// Each other char is encoded on its own, so surrogate pairs are split
						// before encoding.
						i = byteCopy(String.valueOf(c).getBytes(enc), result, i);
                }

			}

			// On an unknown encoding, the trace is printed and the undecoded input is returned.
			return new String(result, 0, i, enc);

        } catch (UnsupportedEncodingException ae) { ae.printStackTrace(System.out); } return param; }

   	private static int byteCopy(byte[] bSrc, byte[] bDest, int destIdx){

		System.arraycopy(bSrc, 0, bDest, destIdx, bSrc.length);
      	return destIdx + bSrc.length;

	}

}
