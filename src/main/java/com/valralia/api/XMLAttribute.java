package com.valralia.api;

/** Holds the attribute name-value pairing for an XMLEntity */
public class XMLAttribute 
{
    /** The attribute name */
    public String name;
    /** The attribute value */
    public String value;
    
    /** Create an instance with given name and value */
	XMLAttribute (String aName, String aValue)
    {
		// Both values are copied. A null name or value throws here.
		name = new String(aName);
		value = new String(aValue);
	}
}
