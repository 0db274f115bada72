package com.valralia.api.snmp;

/** 
 * The SnmpOpaque class represents the SNMP Opaque datatype.  It extends the
 * SnmpOctetString base class and overrides the encode method.
 * 
 */

public class SnmpOpaque extends SnmpOctetString {


    /**
     * Constructs an SnmpOpaque object.
     *
     * @param value the string object to be converted to a byte array
     * @see SnmpOctetString 
     */

    public SnmpOpaque(String value) {
	super(value);
	// Replaces the STRING type set by the superclass constructor, so type checks see OPAQUE.
	type = SnmpConstants.OPAQUE;
    }


    /**
     * The encode() method does Abstract Syntax Notation 
     * basic encode rules encoding.  The byte array returned is the
     * type, length, and value of the SnmpOpaque object.
     * 
     * @return byte[]
     */

    public byte[] encode() {
	int length = value.length;

	// Same layout as an octet string; only the tag differs.
	byte[] asn_opaque_header = ASNTypes.putTagLength(
	    SnmpConstants.OPAQUE, length);
	
	if (asn_opaque_header == null) {
	    return null;
	}
	
	byte b[] = new byte[asn_opaque_header.length + length];
	
	System.arraycopy(asn_opaque_header, 0, 
			 b, 0, asn_opaque_header.length);
	
	System.arraycopy(value, 0, b, asn_opaque_header.length, length);
	
	return b;
    }	
}
