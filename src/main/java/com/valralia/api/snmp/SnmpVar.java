package com.valralia.api.snmp;

import java.io.ByteArrayInputStream;

/**
 * The SnmpVar represents the base class for the Snmp variable bindings.  
 * All of the decode and encode methods are specified here as they will have
 * to be extended by all of the subclasses. This is because all of the ASN.1 
 * types vary.
 * 
 */

public abstract class SnmpVar {
   
    /**
     * type is a single byte used to store the type of the variable binding
     * objects we're encoding. 
     *
     */

    protected byte type;


    /**
     * The getType() method returns the SnmpVar object's type.
     *
     * @return byte
     */

    public byte getType() {
	// This class never assigns type, so the value is whatever a subclass stored, and 0 if none
	// did. Java bytes are signed, so ASN.1 tag bytes of 0x80 and above come back negative; mask
	// with 0xFF before comparing them with int constants or printing them.
	return type;
    }


    /**
     * The getValue() method is abstract and will differ depending on which
     * SnmpVar subclass is used to invoke the method.
     *
     * @return Object
     */

    public abstract Object getValue();


    /**
     * The toString() method is abstract and will differ depending on which
     * SnmpVar subclass is used to invoke the method.
     * 
     * @return String
     */ 

    public abstract String toString();


    /**
     * The encode() method is abstract and will vary depending on which
     * subclass is used to invoke the method.  The byte array returned is the
     * type, length, and value of the SnmpVar subclass object.
     * 
     * @return byte[]
     */

    public abstract byte[] encode();


    /**
     * The decode() method is abstract and will differ depending on which
     * subclass is used to invoke the method.  The parameters for decode()
     * are the same for each SnmpVar subclass, but the result brought
     * about by the method will be different.
     *
     * @param asn_stream The contents of the SnmpPDU
     *
     * @param length The integer which represents the length of
     *  the object.
     *
     * @throws SnmpException
     */
        
    public abstract void decode(ByteArrayInputStream asn_stream, int length) 
	throws SnmpException;
}
