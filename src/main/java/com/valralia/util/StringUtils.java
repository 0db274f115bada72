/*
 * String helpers for decoding a string's bytes under another encoding, substituting property keys
 * inside a string, and splitting on delimiters. MotivePrefs uses replace to put the install path
 * into its preferences file name.
 */
package com.valralia.util;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/** Utility methods for managing Strings */
public class StringUtils
{
    
    public static String changeEncoding (String source, String targetEnc)
    {
        if (source == null)
            return (null) ;
        // getBytes uses the platform default charset, and those bytes are then decoded as
        // targetEnc, so the result differs from source wherever the two encodings disagree.
        byte srcBuf[] = source.getBytes() ;
        String newStr ;
        
        try
        {
            if (targetEnc != null)
                newStr = new String (srcBuf, targetEnc) ;
            else
                newStr = source ;
            return (newStr) ;
        }
        catch (Exception e)
        {
            // An unsupported encoding name ends up here, and the source is returned unchanged.
            return (source) ;
        }
    }

    /**
     * Replaces every occurrence of each key of the given properties
     * in the string with the value of that key.
     */
    public static String replace (String in, Properties props)
    {
        if (in == null) return (in) ;

        String tempString = in ;
        // Keys are applied one after another to the already-replaced text, in Hashtable order,
        // which is not defined. A value that contains another key may or may not be replaced
        // again.
        Enumeration e = props.keys() ;
        StringBuffer temp ;
        while (e.hasMoreElements())
        {
            String key = (String)e.nextElement() ;
            String replace = props.getProperty(key) ;
            Vector parts = new Vector() ;
            int keyLen = key.length();
            int i = 0;int j=0;
            // Collects the text between matches and the replacement for each match; an empty key
            // never enters the loop. For [motiveroot]/etc with [motiveroot] mapped to /opt, the
            // parts are the empty string, /opt and /etc.
            for ( i = tempString.indexOf (key,j);
                    keyLen > 0 && i >= 0;
                    i = tempString.indexOf(key,j))
            {
                parts.addElement(tempString.substring(j,i));
                parts.addElement (replace) ;
                j=i+keyLen;
            }
            if (j<tempString.length())
                parts.addElement (tempString.substring(j));
            temp = new StringBuffer() ;
            i=0;
            for (i=0; i<parts.size(); i++)
            {
                temp.append ((String)parts.elementAt(i));
            }
            tempString=temp.toString();
        }
        return (tempString) ;
    }
    /**
    * Parses a string to find tokens, based on a set of delimiters.
    */
   public static String[] tokenize (String s, String delimiters)
   {
    String[] preList ;
    if (s == null)
    {
        return (null) ;
    }
    if (delimiters == null)
    {
        preList = new String[1] ;
        preList[0] = s ;
    }
    else
    {
        // StringTokenizer skips empty tokens, so a,,b with delimiter , yields two entries, and a
        // string made only of delimiters yields an empty array.
        StringTokenizer st = new StringTokenizer (s, delimiters) ;
        preList = new String[st.countTokens()] ;
        for (int i = 0; i < preList.length; i++)
        {
            preList[i] = st.nextToken() ;
        }
    }
    return (preList) ;
   }
   
}
