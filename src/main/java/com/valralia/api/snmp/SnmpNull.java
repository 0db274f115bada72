package com.valralia.api.snmp;

import java.io.ByteArrayInputStream;

/**
 * The SnmpNull represents the SNMP Null datatype.  It extends the
 * SnmpVar base class and implements the abstract encode/decode methods.  
 * 
 */


public class SnmpNull extends SnmpVar {

    private int value = 0;


    /**
     * Constructs an SnmpNull object.
     *
     */

    public SnmpNull() {
	// The type tag is all that distinguishes this element; getValue carries nothing.
	type = SnmpConstants.NULLOBJ;
    }


    /**
     * The getValue() method returns null.
     *
     * @return null
     */

    public Object getValue() {
	return null;
    }


    /**
     * The toString() method will return the simple string "NULL".
     *
     * @return String
     */ 

    public String toString() {
	return new String("NULL");
    }


    /**
     * The encode() method does Abstract Syntax Notation 
     * basic encode rules encoding.  The byte array returned is the
     * type, length, and value of the SnmpNull object.
     * 
     * @return byte[]
     */

    public byte[] encode() {
	// A Null element is only a tag and a zero length, with no content bytes.
	return ASNTypes.putTagLength(SnmpConstants.NULLOBJ, 0);
    }


    /**
     * The decode() method does nothing, a Null element carries no value.
     *
     * @param asn_stream the contents of the SnmpPDU
     * @param length the length of the Null ASN.1 element
     */

    public void decode(ByteArrayInputStream asn_stream, int length) 
	throws SnmpException {
    }
}
