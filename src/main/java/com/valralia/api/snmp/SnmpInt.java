/*
 * Signed INTEGER value held as a BigInteger. It is encoded as a tag-length header followed by the
 * value's two's-complement bytes, and decoded from exactly the number of bytes the header
 * declared.
 */
package com.valralia.api.snmp;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;

public class SnmpInt extends SnmpVar
{
   private BigInteger value;

   public SnmpInt()
   {
     value = new BigInteger("0");
     type = SnmpConstants.INTEGER;
   }

   public SnmpInt(int aValue)
   {
     value = new BigInteger(Integer.toString(aValue));
     type = SnmpConstants.INTEGER;
   }

   public Object getValue()
   {
      return value;
   }

   public String toString()
   {
     return value.toString();
   }

   public byte[] encode()
   {
      byte[] currentBytes;
      byte[] typeLen;
      byte[] buff;

      // toByteArray gives the shortest two's-complement form: 127 is the single byte 0x7F, 128 is
      // 0x00 0x80, and -1 is 0xFF.
      currentBytes   = value.toByteArray();
      typeLen        = ASNTypes.putTagLength(type, currentBytes.length);
      buff           = new byte[typeLen.length+currentBytes.length];

      System.arraycopy(typeLen, 0, buff, 0, typeLen.length);
      System.arraycopy(currentBytes, 0, buff, typeLen.length, currentBytes.length);
      return buff;
   }

   public void decode(ByteArrayInputStream in, int TagLength) throws SnmpException
   {
      byte[] newBuffer;
      int    count;

      newBuffer   = new byte[TagLength];

      // When called through decodeVar, getLength has already checked TagLength against the
      // available bytes, so these reads stay inside the stream.
      for(count=0; count<TagLength; count++)
         newBuffer[count] = (byte) in.read();
      // The bytes are read as big-endian two's complement, so {0x00,0x80} gives 128 and {0xFF}
      // gives -1.
      value = new BigInteger(newBuffer);
   }
}
