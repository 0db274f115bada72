package com.valralia.api.snmp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The SnmpPDU represents the Protocol Data Unit.
 *
 */

public class SnmpPDU {

    private byte command;
    private int requestID;
    private int errorStatus;
    private int errorIndex;
    private String community;

    private Vector varBinds;

    /**
     * Only version 1 is written, and parseAuth rejects any other.
     */
    private int version = SnmpConstants.SNMP_VERSION_1;


    /**
     * Constructs an SnmpPDU object.
     *
     */

    public SnmpPDU() {
	errorStatus = 0;
	errorIndex = 0;
	varBinds = new Vector();
    }


    /**
     * Constructs an SnmpPDU object.
     *
     * @param command the byte value specifying the given SnmpPDU request
     * @param requestID the id of this request
     * @param community the community string of the request
     * @see SnmpVarBind
     */

    public SnmpPDU(byte command, int requestID, String community) {
	this.command = command;
	this.requestID = requestID;
	this.community = community;
	errorStatus = 0;
	errorIndex = 0;
	varBinds = new Vector();
    }


    /**
     * Sets a variable binding for a PDU.
     *
     * @param oid a variable name to be bound to a value (i.e. 1.2.3.45)
     * @param value a value to be bound to the variable name.
     * @see SnmpVarBind
     */

    public void addVarBind (SnmpOID oid, SnmpVar value) {
	SnmpVarBind vb = new SnmpVarBind();
	vb.putName(oid);
	vb.putValue(value);
	varBinds.addElement(vb);
    }


    /** 
     * The getErrorStatus method returns an integer which indicates
     * the error status of a given SnmpPDU object.
     *
     * @return int
     */

    public int getErrorStatus () {
	return errorStatus;
    }


    /**
     * The getErrorIndex method returns an integer which indicates
     * the error index of a given SnmpPDU object.
     *
     * @return int
     */

    public int getErrorIndex () {
	return errorIndex;
    }


    /**
     * The getVarBinds method returns a Vector which contains all of the 
     * variable bindings associated with the SnmpPDU.
     *
     * @return Vector
     */

    public Vector getVarBinds () {
	// Don't return the vector if it is empty!
	return (varBinds.size() > 0 ? varBinds : null);
    }


    /**
     * The getCommunity method returns the community name associated
     * with the SnmpPDU.
     *
     * @return String
     */

    public String getCommunity () {
	return community;
    }


    /**
     * The getRequestID method returns the request id of the SnmpPDU.
     *
     * @return int
     */

    public int getRequestID () {
	return requestID;
    }


    /**
     * The encode() method does Abstract Syntax Notation 
     * basic encode rules encoding.  The byte array returned is the
     * type, length, and value of the SnmpPDU object.
     * 
     * @return byte[]
     */

    public byte[] encode() {
	// Each binding is encoded first so its length is known before any header, since BER lengths
	// precede content.
	byte[][] bndBytes = new byte[varBinds.size()][];
	int bnd = 0,
	    vbLength = 0;

	for (Enumeration elements = varBinds.elements(); elements.hasMoreElements();) {
	    if ((bndBytes[bnd] = ((SnmpVarBind) elements.nextElement()).encode()) 
		== null) {
		// One binding that cannot be encoded makes the whole PDU null.
		return null;
	    }
	    vbLength += bndBytes[bnd++].length;
	}
	
	// Tag 48 (0x30) is the ASN.1 SEQUENCE holding the binding list.
	byte[] vbsMsgEncode = ASNTypes.putTagLength(
	    (byte) 48, vbLength);
	   
	if (vbsMsgEncode == null) {
	    return null;
	}

	// length accumulates the content size of the PDU element, excluding its own header.
	int length = vbLength + vbsMsgEncode.length;

	SnmpInt reqId = new SnmpInt(requestID);
	SnmpInt errorStat = new SnmpInt(errorStatus);
	SnmpInt errorIx = new SnmpInt(errorIndex);

	byte[] requestIdEncode,
	       errorStatusEncode,
	       errorIndexEncode,
	       topHeaderEncode;

	if ((requestIdEncode = reqId.encode()) != null
		    && (errorStatusEncode = errorStat.encode()) != null 
		    && (errorIndexEncode = errorIx.encode()) != null) {
	    length += requestIdEncode.length + errorStatusEncode.length +
		      errorIndexEncode.length;
	} else {
	    return null;
	}
	
	// The command byte serves as the PDU tag; after this, length covers the whole PDU element
	// including its header.
	if ((topHeaderEncode = ASNTypes.putTagLength(command, length)) != null) {
	    length += topHeaderEncode.length;
	} else {
	    return null;
	}

	byte[] outerSeqEncode;
	// The outer sequence length must include version, community and the full PDU.
	if ((outerSeqEncode = buildAuth(length)) == null) {
	    return null;
	}
	
	// Write order must match the lengths counted above: outer header, version, community, PDU
	// header, three integers, then the binding list.
	ByteArrayOutputStream buf = new ByteArrayOutputStream();

	buf.write(outerSeqEncode, 0, outerSeqEncode.length);
	buf.write(topHeaderEncode, 0, topHeaderEncode.length);
	buf.write(requestIdEncode, 0, requestIdEncode.length);
	buf.write(errorStatusEncode, 0, errorStatusEncode.length);
	buf.write(errorIndexEncode, 0, errorIndexEncode.length); 
	    
	buf.write(vbsMsgEncode, 0, vbsMsgEncode.length);
	for (int x = 0; x < varBinds.size(); x++) 
	    buf.write(bndBytes[x], 0, bndBytes[x].length);	
	return buf.toByteArray();
    }


    /** 
     * The decode() method extracts the contents of a given array of bytes
     * and sets the variables of SnmpPDU object to their equivalent values.
     *
     * @param pduBytes the contents of the SnmpPDU converted to a byte array
     * @throws SnmpException
     */

    public void decode(byte[] pduBytes) throws SnmpException {
	ByteArrayInputStream pduStream = new ByteArrayInputStream(pduBytes);

	// Consumes the outer sequence, version and community, leaving the stream at the PDU header.
	parseAuth(pduStream);

	// skip the PDU header
	ASNTypes.getTagLength(pduStream);

	// The three integers must arrive in this order: request id, error status, error index.
	SnmpVar val = decodeType(pduStream, SnmpConstants.INTEGER);
	requestID = ((BigInteger)val.getValue()).intValue();
		    
	val = decodeType(pduStream, SnmpConstants.INTEGER);
	errorStatus = ((BigInteger)val.getValue()).intValue();

	val = decodeType(pduStream, SnmpConstants.INTEGER);
	errorIndex = ((BigInteger)val.getValue()).intValue();

	int vlenData[] = ASNTypes.getTagLength(pduStream);

	// Bindings vary in length, so decoding stops once the consumed byte count reaches the declared
	// list length.
	int pstart = pduStream.available();

	while ((pstart - pduStream.available()) < vlenData[1]) {
	    SnmpVarBind vlBind = new SnmpVarBind();
	    vlBind.decode(pduStream);
	    varBinds.addElement(vlBind);
	}
    }


    private void parseAuth(ByteArrayInputStream topStream) 
                                                      throws SnmpException {
	SnmpVar val = null;
	int lenData[] = ASNTypes.getTagLength(topStream);
	// The message must open with a SEQUENCE (0x30).
	if (lenData[0] != 48) {
	    throw new SnmpException(SnmpErrors.INVALID_TAG, lenData[0]);
	} 
	// version
	val = ASNTypes.decodeVar(topStream);

	if (val.type != SnmpConstants.INTEGER) {
	    throw new SnmpException(SnmpErrors.INVALID_TYPE, 
				     val.type);
	}
	version = ((BigInteger) val.getValue()).intValue();
	if (version != SnmpConstants.SNMP_VERSION_1) {  
	    throw new SnmpException(SnmpErrors.INVALID_VERSION, version);
	}

	// community string
	val = ASNTypes.decodeVar(topStream);
	if (val.type != SnmpConstants.STRING) {
	    throw new SnmpException(SnmpErrors.INVALID_TYPE, 
				      val.type);
	}
	// Decoded with the platform default charset, matching how buildAuth encodes the community.
	community = new String((byte[])val.getValue());
    }


    /**
     * pdblen is the full encoded PDU size; the result holds only the outer header, version and
     * community, and the PDU bytes are appended by the caller.
     */
    private byte[] buildAuth(int pdblen) {
	byte[] versionEncode;
	byte[] communityEncode;
	
	SnmpInt snmpVersion = new SnmpInt(version);

	SnmpOctetString snmpComm = new SnmpOctetString(community);

	if ((versionEncode = snmpVersion.encode()) != null 
	    && (communityEncode = snmpComm.encode()) != null) {
	    pdblen += versionEncode.length;
	    pdblen += communityEncode.length;
	} else {
	    return null;
	}
	
	byte[] asn_auth_header = ASNTypes.putTagLength(
	    (byte) 48, pdblen);
	
	if (asn_auth_header == null) {
	    return null;
	}
	
	byte b[] = new byte[versionEncode.length + communityEncode.length 
			    + asn_auth_header.length];
	
	System.arraycopy(asn_auth_header, 0, b, 0, asn_auth_header.length);
	
	System.arraycopy(versionEncode, 0, b, asn_auth_header.length, 
			 versionEncode.length);
	
	// The community follows the version directly.
	System.arraycopy(communityEncode, 0, b, versionEncode.length + 
			 asn_auth_header.length, communityEncode.length);
	
	return b;
    }

    /**
     * Decodes the next SnmpVar from the stream and throws an exception
     * if it is missing or not of the expected type.
     *
     * @param ac the stream holding the contents of the SnmpPDU
     *
     * @param type the type of the object to be returned
     *
     * @return SnmpVar
     *
     * @throws SnmpException
     */

    private SnmpVar decodeType(ByteArrayInputStream ac, byte type) 
	                                          throws SnmpException {
	SnmpVar tmp; 
    
	// A null result means no element could be read, which is reported as DECODE_ERROR.
	if ((tmp = ASNTypes.decodeVar(ac)) == null) {
	    throw new SnmpException(SnmpErrors.DECODE_ERROR, 0);
	} 
   
	if (tmp.type != type) {
	    throw new SnmpException(SnmpErrors.INVALID_TYPE, (int) tmp.type);
	}
	return tmp;
    }

}
