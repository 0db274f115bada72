package com.valralia.api.snmp;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;

/**
 * The SnmpUnsignedInt superclass represents the Unsigned Int datatype.
 * 
 *
 */

public class SnmpUnsignedInt extends SnmpVar {

    private BigInteger value;


    public SnmpUnsignedInt() {
	value = new BigInteger("0");
	// Subclasses replace this type after calling super.
	type = SnmpConstants.INTEGER;
    }

    public SnmpUnsignedInt(int value) {
	this.value = new BigInteger(Integer.toString(value));
	type = SnmpConstants.INTEGER;
    }


    public Object getValue() {
	return value;
    }


    public String toString() {
	return value.toString();
    }


    /**
     * The encode() method does Abstract Syntax Notation 
     * basic encode rules encoding.  The byte array returned is the
     * type, length, and value of the SnmpUnsignedInt object.
     *
     * @return byte[]
     */

    public byte[] encode() {
	byte[] tmp = value.toByteArray();
	// toByteArray gives minimal two's complement, so a value with the top bit set gains a leading
	// zero byte. For example, 200 encodes as 00 C8 with length 2.
	byte[] asn_int_header = ASNTypes.putTagLength(type, tmp.length);
	byte[] b = new byte[asn_int_header.length + tmp.length];
	System.arraycopy(asn_int_header, 0, b, 0, asn_int_header.length);
	System.arraycopy(tmp, 0, b, asn_int_header.length, tmp.length);
	return b;
    }	


    /**
     * The decode() method extracts the contents of an Unsigned Integer and sets
     * the value of the SnmpUnsignedInt object to the decoded value.
     *
     * @param asn_stream the contents of the SnmpPDU
     * @param length the length of the Unsigned Int ASN.1 element
     */

    public void decode(ByteArrayInputStream asn_stream, int length) 
	throws SnmpException {
	byte mb;
	byte b[];
	int pos = 0;

	// A zero-length element leaves the current value unchanged.
	if (length == 0) {
	    return;
	} 

	mb = (byte)asn_stream.read();

	// account for negative bit
	if (mb < 0) {
	    // When the first byte has its top bit set, a zero byte is put in front so BigInteger reads
	    // the bytes as unsigned. For example, 80 00 becomes 00 80 00, which is 32768.
	    b = new byte[length+1];
	} else {
	    b = new byte[length];
	}
	// signed or unsigned?
	if (mb < 0) {
	    b[pos++] = 0;
	    b[pos++] = mb;
	} else {
	    b[pos++] = mb;
	}

	for (int i = 1; i < length; i++) {
	    b[pos++] = (byte)asn_stream.read();
	}

	// Using BigInteger to decode the array of bytes. However, the 
	// two's complement signed integer occurs here..The byte array
	// b[] will always be positive.
	value = new BigInteger(b);
    }
}
