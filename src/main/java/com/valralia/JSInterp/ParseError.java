/*
 * Checked exception for parse failures, with or without a message.
 */
package com.valralia.JSInterp;

public class ParseError extends Exception {
    
    public ParseError()
    {
	super();
    }

    public ParseError(String msg)
    {
	super(msg);
    }

}
