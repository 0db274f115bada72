package com.valralia.api.snmp;

import java.io.ByteArrayInputStream;

/**
 * The SnmpOctetString represents the SNMP OctetString datatype.  It extends
 * the SnmpVar base class and implements the abstract encode/decode methods.
 * 
 */


public class SnmpOctetString extends SnmpVar {

    protected byte[] value;


    /**
     * Constructs an SnmpOctetString object.
     *
     * @param value an array of bytes
     * @see SnmpVar
     */ 

    public SnmpOctetString(byte[] value) {
	// The caller's array is kept, not copied, so later changes to it alter what is encoded.
	this.value = value; 
	type = SnmpConstants.STRING;
    }


    /**
     * Constructs an SnmpOctetString object.
     *
     * @param value the string object to be converted to a byte array
     * @see SnmpVar
     */ 

    public SnmpOctetString(String value) {
	// getBytes uses the platform default charset, so the encoded bytes depend on the JVM's default
	// encoding.
	this.value = value.getBytes();
	type = SnmpConstants.STRING;
    }


    /**
     * The getValue() method returns an array of bytes which represents the
     * SnmpVar object.
     *
     * @return byte[]
     */ 

    public Object getValue() {
	return value;
    }


    /** 
     * The toString method returns the String contained in the OctetString
     * instance. 
     *
     * @return String
     */

    public String toString() {
	// Decodes with the platform default charset, the reverse of the String constructor.
	return new String(this.value); 
    }


    /**
     * The encode() method does Abstract Syntax Notation
     * basic encode rules encoding.  The byte array returned is the
     * type, length, and value of the SnmpOctetString subclass object.
     * 
     * @return byte[]
     */

    public byte[] encode() {
	int length = value.length;
	
	byte[] asn_octet_header  = ASNTypes.putTagLength(
	    SnmpConstants.STRING, length);
	
	if (asn_octet_header == null) {
	    return null;
	}
	
	byte b[] = new byte[asn_octet_header.length + length];
	
	System.arraycopy(asn_octet_header, 0, 
	    b, 0, asn_octet_header.length);
	
	System.arraycopy(value, 0, b, asn_octet_header.length, length);
	
	return b;
    }	


    /**
     * The decode() method extracts the contents of an OctetString and sets
     * the value of the SnmpOctetString object to the decoded value.
     *
     * @param asn_stream the contents of the SnmpPDU
     * @param length the length of the OctetString ASN.1 element
     */

    public void decode(ByteArrayInputStream asn_stream, int length) 
	throws SnmpException {

	// A zero length leaves an empty, non-null value and reads nothing.
	byte b[] = new byte[length];
	this.value = b;
	
	if (length > 0) {
	    asn_stream.read(b, 0, length);
	}
    }
}
