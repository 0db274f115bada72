/*
 * Holds one SNMP variable binding, an OID paired with a value, and converts it to and from ASN.1
 * bytes. encode writes a SEQUENCE header, then the OID, then the value. decode reads the same
 * layout from a stream. Both fields start null and must be set by putName/putValue or decode
 * before the getters are used.
 */
package com.valralia.api.snmp;

import java.io.ByteArrayInputStream;

public class SnmpVarBind {

    private SnmpOID oid = null;
    private SnmpVar value = null;

    public SnmpVarBind() {
    }

    public String toString() {
	if (oid == null || value == null) return null;
	return new String(oid+": "+value);
    }

    public String getName() { return oid.toString(); }

    public byte getType() { return value.type; }

    public Object getValue() { return value.getValue(); }

    public void putName(SnmpOID oid) {
	this.oid = oid;
    }

    public void putValue(SnmpVar value) {
	this.value = value;
    }

    public byte[] encode() {
	if (oid == null || value == null) return null;

	byte[] bOID = oid.encode();
	if (bOID == null) return null;

	byte[] bValue = value.encode();
	if (bValue == null) return null;
	
	// 48 (0x30) is the ASN.1 SEQUENCE tag
	byte[] bHead = ASNTypes.putTagLength
	    ((byte) 48,bOID.length+bValue.length);
	if (bHead == null) return null;

	// The output is the header, then the OID, then the value. Each copy offset is the total length
	// of the parts before it.
	byte[] ret = new byte[bOID.length+bValue.length+bHead.length];
	System.arraycopy(bHead,0,ret,0,bHead.length);
	System.arraycopy(bOID,0,ret,bHead.length,bOID.length);
	System.arraycopy(bValue,0,ret,bOID.length+bHead.length,
			 bValue.length);

	return ret;
    }

    public void decode(ByteArrayInputStream inStream) throws SnmpException {
	int[] pair = ASNTypes.getTagLength(inStream);
	if (pair[0] != 48) {
	    throw new SnmpException(SnmpErrors.DECODE_ERROR,
				    pair[0]);
	}
	SnmpVar var = ASNTypes.decodeVar(inStream);
	// The first element of the sequence must be an OID. Any other type is rejected, with that type
	// given as the error detail.
	if (var.type != SnmpConstants.OBJID) {
	    throw new SnmpException(SnmpErrors.DECODE_ERROR,
				    var.type);
	}
	oid = (SnmpOID)var;
	value = ASNTypes.decodeVar(inStream);
    }
}
