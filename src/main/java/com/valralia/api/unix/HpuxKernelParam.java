/*
 * Parses one parameter block of "KC_PARAM_* = value" lines closed by "}" and renders it as an
 * XMLEntity, with surrounding quotes stripped from each value. The constructor feeds lines to
 * digest until it reports the block's end. Reaching end of input first throws EOFException, so a
 * block without a closing brace is dropped. Keys that never appear render as empty strings.
 */
package com.valralia.api.unix;

import com.valralia.api.XMLEntity;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;

class HpuxKernelParam {

    String xmlName            = null;
    String paramName          = "";
    String paramValue         = "";
    String paramDefault       = "";
    String paramDescription   = "";
    String paramMin           = "";
    String paramMax           = "";
    /**
     * started makes "}" count as the end only after a KC_PARAM_NAME line has been seen, so a brace
     * before the name does not close an empty block.
     */
    boolean started           = false;

    HpuxKernelParam (String xmlName, BufferedReader in)
        throws IOException
    {
        this.xmlName = xmlName;
        while (true)
        {
            String line = in.readLine();
            if (line == null) throw new EOFException();
            if (digest(line)) break;
        }
    }

    boolean digest(String line) {
        if (started && line.equals("}"))                    return true;
        if (line.startsWith("KC_PARAM_NAME = "))
        {
            // The value is everything after the first "= ". For the line KC_PARAM_NAME = "abc",
            // indexOf gives 14, and 14 plus 2 yields "abc" with its quotes still on.
            paramName = line.substring(line.indexOf("= ") + 2);
            started = true;
        }
        else if (line.startsWith("KC_PARAM_STATUS = "))
            paramValue = line.substring(line.indexOf("= ") + 2);
        else if (line.startsWith("KC_PARAM_DEFAULT = "))
            paramDefault = line.substring(line.indexOf("= ") + 2);
        else if (line.startsWith("KC_PARAM_DESC = "))
            paramDescription = line.substring(line.indexOf("= ") + 2);
        else if (line.startsWith("KC_PARAM_MIN = "))
            paramMin = line.substring(line.indexOf("= ") + 2);
        else if (line.startsWith("KC_PARAM_MAX = "))
            paramMax = line.substring(line.indexOf("= ") + 2);
        return false;
    }

    /**
     * Removes one pair of quotes only when the first and last characters are both quotes. "abc"
     * wrapped in quotes becomes abc, while a"b" keeps its quotes because its first quote is not at
     * index 0. Strings shorter than two characters are returned unchanged.
     */
    String stripQuotes(String str) {
        if (str.length() < 2) return str;
        int begIx = str.indexOf('\"');
        int endIx = str.lastIndexOf('\"');
        if (begIx == 0 && endIx == str.length() - 1) {
            return str.substring(1, str.length() - 1);
        } else return str;
    }

    XMLEntity render() {
        XMLEntity ret = new XMLEntity(xmlName);
        ret.AddAttribute("name", stripQuotes(paramName));
        ret.AddAttribute("value", stripQuotes(paramValue));
        ret.AddAttribute("default", stripQuotes(paramDefault));
        ret.AddAttribute("description", stripQuotes(paramDescription));
        ret.AddAttribute("min", stripQuotes(paramMin));
        ret.AddAttribute("max", stripQuotes(paramMax));
        return ret;
    }

}
