package com.valralia.api.snmp;

import java.io.ByteArrayInputStream;
import java.util.StringTokenizer;

/**
 * The SnmpOID represents the SNMP ObjectIdentifier datatype.  It extends the
 * SnmpVar base class and implements the abstract encode/decode methods.  
 * 
 */

public class SnmpOID extends SnmpVar {

    private long value[];


    /**
     * Constructs an SnmpOID object.
     *
     * @param value the dotted string form of the ObjectID
     * @see SnmpVar 
     */

    public SnmpOID(String value) {
	super();
	if (value == null) {
	    return;
	}
	setOID(value);
    }


    /**
     * The getValue() method returns String object which represents the
     * OID.
     *
     * @return String
     */

    public Object getValue() {
	return this.toString();
    }


    /**
     * The toString method returns the dotted representation of 
     * the ObjectIdentifier, string form.
     * 
     * @return String
     */

    public String toString() {
	StringBuffer buf = new StringBuffer();
	for (int i = 0; i < value.length; i++) {
	    if (i == 0) {
		buf.append (Long.toString(value[i]));
	    } else {
		buf.append (".").append(Long.toString(value[i]));
	    }
	}
	return buf.toString();
    }


    /**
     * The encode() method does Abstract Syntax Notation 
     * basic encode rules encoding.  The byte array returned is the
     * type, length, and value of the SnmpOID subclass object.
     * 
     * @return byte[]
     */

    public byte[] encode() {
	int back = 0;
	if (value == null) {
	    return null;
	}
	if (value.length == 1) {
	    return null;
	}	
	// Each subidentifier needs at most nine base-128 bytes (9*7 = 63 bits), and the first two arcs
	// form one subidentifier.
	byte reserve[] = new byte[(value.length-1)*9];
	long mask, sig_bit, bcd, tsig_bit;
	// The first two arcs share one subidentifier as first*40+second, so 1.3 becomes 43. The array
	// is changed in place and restored on every exit below.
	value[1] += value[0] * 40;

	// find first significant bit in a 7-bit grouping
	mask = 127; // base-128, (2^7)-1
	sig_bit = 0;
	
	for (int i = 1; i < value.length; i++) {
	    bcd = value[i];
	    if (bcd < 0) {
		value[1] -= value[0] * 40;
		return null;
	    }	    
	    tsig_bit = 0;
	    // Scans 7-bit groups from low to high, so mask and sig_bit end at the highest non-zero
	    // group.
	    for (long tmask = 127; tmask > 0; tmask <<= 7) { 
		if ((bcd & tmask) != 0) {
		    mask = tmask;
		    sig_bit = tsig_bit;
		}
		tsig_bit += 7;
	    }

	    // write 
	    while (mask != 127) { 
		reserve[back++] = (byte) (0x080 | 
				  ((byte) ((bcd & mask) >> sig_bit)));
		mask >>= 7;
		sig_bit -= 7;
	    }
		
	    // The last group has its top bit clear, which ends the subidentifier.
	    reserve[back++] = (byte) (bcd & mask);
	}
	value[1] -= value[0] * 40;
	byte[] asn_oid_header = ASNTypes.putTagLength(
	    SnmpConstants.OBJID, back);
	
	if (asn_oid_header == null) {
	    return null;
	}
	     
	byte b[] = new byte[asn_oid_header.length + back];
	     
	System.arraycopy(asn_oid_header, 0, 
		b, 0, asn_oid_header.length);
	     
	System.arraycopy(reserve, 0, b, asn_oid_header.length, back);
	
	return b;
     }


    /**
     * The decode() method extracts the contents of an OID and sets
     * the value of the SnmpOID object to the decoded value.
     *
     * @param asn_stream the contents of the SnmpPDU
     *
     * @param length the length of the ObjectIdentifier ASN.1 element
     */

    public void decode(ByteArrayInputStream asn_stream, int length) 
	                                          throws SnmpException {
	if (length <= 0) {
	    throw new SnmpException(SnmpErrors.INVALID_OID, 0);
	} 

	// Index 0 is left free so the merged first subidentifier lands at index 1 and can be split
	// below.
	this.value = new long[1]; 

	long tmpValue;
	long tmpByte;
	long[] tvalue;
	byte bit;
	
	while (length > 0) {
	    tmpValue = (long)0;
	    tmpByte = (long)0;
	    do {
		// A set top bit, negative as a signed byte, means more bytes follow.
		bit = (byte) asn_stream.read();
		tmpValue = ( tmpValue << 7 )
			   + ( bit & ( (byte) 0x7f ));
		length--;
		tmpByte++;
		// More than nine groups would not fit in a long.
		if (tmpByte > 9)
		    throw new 
			SnmpException(SnmpErrors.DECODE_ERROR, 0);
	    } while (bit < 0);
	    tvalue = new long[value.length + 1];
	    System.arraycopy(value, 0, tvalue, 0, value.length);
	    tvalue[value.length] = tmpValue;
	    value = tvalue;
	}
	
	// Splits the merged subidentifier back, e.g. 43 into 1 and 3.
	long oid2 = value[1];
	value[1] = oid2 % 40; 
	value[0] = (oid2 - value[1]) / 40;
    }


    private void setOID(String oid_input) {

	// tokenize it..

	StringTokenizer st = new StringTokenizer(oid_input, ".");

	// StringTokenizer skips empty tokens, so "1..3" yields two arcs.
	long[] ret = new long[st.countTokens()];

	int count=0;
	String tmp="";
	while (st.hasMoreTokens()) {
	    try {
		tmp = st.nextToken();
		// Each arc must fit an int; any bad token leaves value null.
		Integer i = Integer.parseInt(tmp);
		ret[count++] = (long)i.intValue();
	    } catch (NumberFormatException e) {
		System.err.println("Invalid OID format: " + oid_input 
				   + " : " + tmp);
		System.err.println("Invalid OID format: " + e);
		this.value = null;
		return;
	    }
	}
	this.value = ret;
    }
}
