package com.valralia.api.snmp;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The SnmpIpAddress represents the SNMP IpAddress datatype.  It extends the
 * SnmpVar base class and implements the abstract encode/decode methods.  
 * 
 */

public class SnmpIpAddress extends SnmpVar {

    private InetAddress ipAddress;


    /**
     * Constructs an SnmpIpAddress object.
     *
     * @param addr IP address
     */

    public SnmpIpAddress(String addr) {
	type = SnmpConstants.IPADDRESS;

	// If the name cannot be resolved, the exception is dropped and ipAddress stays null.
	try {
	    ipAddress = InetAddress.getByName(addr);
	} catch (UnknownHostException e) {}
    }


    /**
     * Constructs an SnmpIpAddress object.
     *
     * @param addr IP address
     */

    public SnmpIpAddress(byte[] addr) {
	type = SnmpConstants.IPADDRESS;

	// getByAddress accepts 4 or 16 bytes; any other length leaves ipAddress null.
	try {
	    ipAddress = InetAddress.getByAddress(addr);
	} catch (UnknownHostException e) {}
    }


    /**
     * The getValue() method returns the InetAddress object which 
     * represents the IP address.
     *
     * @return InetAddress
     */

    public Object getValue() {
	return ipAddress;
    }


    /**
     * The toString() method returns the host's ip address.
     *
     * @return String
     */

    public String toString() {
	return ipAddress.getHostAddress();
    }


    /**
     * The encode() method does Abstract Syntax Notation
     * basic encode rules encoding.  The byte array returned is the
     * type, length, and value of the SnmpIpAddress object.
     * 
     * @return byte[]
     */

    public byte[] encode() {
	// ipAddress is null here when the constructor's lookup failed, and encode then returns null
	// instead of a partial element.
	if (ipAddress == null) {
	    return null;
	}

	byte[] asn_ip_addr  = ASNTypes.putTagLength(
	    SnmpConstants.IPADDRESS, 4);
	
	if (asn_ip_addr == null) {
	    return null;
	}
	
	byte b[] = new byte[asn_ip_addr.length + 4];
	
	System.arraycopy(asn_ip_addr, 0, 
	    b, 0, asn_ip_addr.length);
	
	// Exactly four address bytes follow the header, matching the length of 4 declared in it.
	System.arraycopy(ipAddress.getAddress(), 0, b, 
	    asn_ip_addr.length, 4);
	
	return b;
    }	


    /**
     * The decode() method extracts the contents of an IpAddress and sets
     * the value of the SnmpIpAddress object to the decoded value.
     *
     * @param asn_stream the contents of the SnmpPDU
     * @param length the length of the IpAddress ASN.1 element
     */

    public void decode(ByteArrayInputStream asn_stream, int length) 
	throws SnmpException {

	byte[] b = new byte[length];

	/* grab all of the bytes */
	asn_stream.read(b, 0, length);

	/*
	 * the bytes come as signed, we want unsigned & build the dotted string
	 */
	int octet1 = (b[0] < 0) ? b[0] + 256 : b[0];
	int octet2 = (b[1] < 0) ? b[1] + 256 : b[1];
	int octet3 = (b[2] < 0) ? b[2] + 256 : b[2];
	int octet4 = (b[3] < 0) ? b[3] + 256 : b[3];

	StringBuffer buff = new StringBuffer();

	buff.append (octet1).append (".").append (octet2).append (".").append 
	    (octet3).append (".").append (octet4);

	// A dotted literal is parsed without a name lookup; a failure is reported as INVALID_HOST.
	try {
	    ipAddress = InetAddress.getByName (buff.toString());
	} catch (UnknownHostException e) {
	    throw new SnmpException (SnmpErrors.INVALID_HOST, 0);
	}
    }
}
