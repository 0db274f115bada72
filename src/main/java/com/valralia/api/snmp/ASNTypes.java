/*
 * Encodes and decodes the BER tag and length header of SNMP values, and turns an encoded value on
 * a stream into the matching SnmpVar subclass. decodeVar reads the header through getTagLength,
 * which reads one tag byte and then calls getLength. getLength checks the length against the bytes
 * still in the stream, and the chosen variable then reads its own content. Encoding goes the other
 * way: putTagLength puts the tag before the length bytes from putLength, and the caller appends
 * the content, as SnmpInt.encode does.
 */
package com.valralia.api.snmp;

import java.io.ByteArrayInputStream;

// This class represents ASN.1 Type information that is needed
// by classes that encode and decode SNMP datatypes.

public class ASNTypes {

    static int MAX_SUBID = -1;
    static int MAX_OID_LEN = 64;

    /**
     * Universal class tag numbers; decodeVar handles INTEGER, OCTET STRING, NULL and OBJECT
     * IDENTIFIER among these.
     */
    static final byte ASN_BOOLEAN      = (byte) 1;
    static final byte ASN_INTEGER      = (byte) 2;
    static final byte ASN_BIT_STR      = (byte) 3;
    static final byte ASN_OCTET_STR    = (byte) 4;
    static final byte ASN_NULL         = (byte) 5;
    static final byte ASN_OBJECT_ID    = (byte) 6;
    static final byte ASN_SEQUENCE     = (byte) 16;
    static final byte ASN_SET          = (byte) 17;

    /* general purpose defs */
    static final byte ASN_UNIVERSAL     = (byte) 0x00;
    /**
     * The class takes the top two bits of a tag byte and the constructed flag is 0x20, so the low
     * five bits are left for the tag number.
     */
    static final byte ASN_APPLICATION   = (byte) 0x40;
    static final byte ASN_CONTEXT       = (byte)0x80;
    static final byte ASN_PRIVATE       = (byte)0xC0;
    static final byte ASN_PRIMITIVE      = (byte) 0x00;
    static final byte ASN_CONSTRUCTOR   = (byte)0x20;
    /**
     * In a length byte, bit 8 set means the low seven bits count the length octets that follow.
     */
    static final byte ASN_LONG_LEN      = (byte)0x80;
    static final byte ASN_EXTENSION_ID  = (byte)31;
    static final byte ASN_BIT8          = (byte)0x80;

    /**
     * The new variable is built empty only to pick the class. Its type is then set from the tag
     * that was read, and decode consumes exactly the content length.
     */
    public static SnmpVar decodeVar(ByteArrayInputStream in) throws SnmpException {
        int [] tl = getTagLength(in);
        SnmpVar var;

        switch ((byte) tl[0]){

           case ASN_INTEGER: var = new SnmpInt(0); break;
           case ASNTypes.ASN_OCTET_STR: var = new SnmpOctetString(""); break;
           case ASNTypes.ASN_OBJECT_ID: var = new SnmpOID(null); break;
           case ASNTypes.ASN_NULL: var = new SnmpNull(); break;

           case SnmpConstants.IPADDRESS: var = new SnmpIpAddress("0.0.0.0"); break;
           case SnmpConstants.COUNTER: var = new SnmpCounter(0); break;
           case SnmpConstants.GAUGE: var = new SnmpGauge(0); break;
           case SnmpConstants.TIMETICKS: var = new SnmpTimeticks(0); break;
           case SnmpConstants.OPAQUE: var = new SnmpOpaque(null); break;
           default: throw new SnmpException(SnmpErrors.UNSUPPORTED_TAG, tl[0]);
        }
        var.type = (byte) tl[0];
        var.decode(in,tl[1]);
        return var;
    }

    static boolean IS_CONSTRUCTOR(byte t){
        return ((t & ASN_CONSTRUCTOR) != 0);
    }

    /**
     * True when all five low bits are set, as in 0x1F or 0xBF. An end of stream read as a tag
     * becomes 0xFF, which also matches, so getTagLength rejects it as TAG_TOOBIG.
     */
    static boolean IS_EXTENSION_ID(byte t){
        return ((t & ASN_EXTENSION_ID) == ASN_EXTENSION_ID);
    }

    static byte[] putTagLength(byte tag, int len){
        byte[] lenEnc = putLength(len);
        byte[] buf = new byte[lenEnc.length + 1];
        System.arraycopy(lenEnc, 0, buf, 1, lenEnc.length);
        buf[0] = tag;
        return buf;
    }

    /**
     * Returns {tag, length}. The tag is sign-extended, so 0xA2 is stored as -94; decodeVar casts
     * it back to byte before switching.
     */
    static int[] getTagLength(ByteArrayInputStream in) throws SnmpException{

        byte tag = (byte) in.read();
        if (IS_EXTENSION_ID(tag)){
            throw new SnmpException(SnmpErrors.TAG_TOOBIG, tag);
        }
        int [] tl = new int[2];
        tl[0] = tag;
        tl[1] = getLength(in);
        return tl;
    }

    /**
     * Uses the short form below 128; otherwise it writes 0x81 or 0x82 and then the big-endian
     * length bytes. For example, 80 gives {0x50}, 200 gives {0x81,0xC8} and 300 gives
     * {0x82,0x01,0x2C}.
     */
    static byte[] putLength(int len) {
        byte[] buf;
        if(len < 0x80) {
            buf = new byte[1];
            buf[0] = (byte) len;
        }
        else if(len <= 0xFF) {
            buf = new byte[2];
            buf[0] = (byte) (ASN_LONG_LEN | 1);
            buf[1] = (byte) len;
        }
        else {
            buf = new byte[3];
            buf[0] = (byte) (ASN_LONG_LEN | 2);
            buf[1] = (byte) ((len >> 8) & 0xFF);
            buf[2] = (byte)  (len & 0xFF);
        }

        return buf;
    }

    private static int getLength(ByteArrayInputStream in) throws SnmpException
    {
        byte lbyte = (byte) in.read();
        // With bit 8 clear, this byte is the length itself, from 0 to 127.
        if ((lbyte & ASN_BIT8) == 0) {
            return checkLength(in, (int) lbyte);
        }
        byte numOctets = (byte)(lbyte & 0x7F);
        int length = 0;
        // An octet count of zero is the indefinite-length form, and it is rejected.
        if (numOctets == 0){
            throw new SnmpException(SnmpErrors.INDEF_LENGTH, 0);
        }
        // Only one or two length octets are accepted, so the largest readable length is 65535.
        switch (numOctets){

           case 1:
              length = in.read();
              break;
           case 2:
              length = (in.read() << 8) | in.read();
              break;
           default:
              throw new SnmpException(SnmpErrors.LENGTH_TOOLONG, numOctets);
        }
        return checkLength(in, length);
    }

    private static int checkLength(ByteArrayInputStream in, int length) throws SnmpException
    {
        // A length larger than the unread bytes, such as 10 with 4 left, fails here before any
        // content is read.
        if (length < 0 || length > in.available()) {
            throw new SnmpException(SnmpErrors.INVALID_LENGTH, length);
        }
        return length;
    }

    /**
     * Reads the byte as unsigned: -1 gives 255 and 0x7F gives 127.
     */
    public static int byteToInt(byte num)
    {
       if(num < 0)
         return ((256 + (int) num));
       else
         return ((int) num);
    }

}
