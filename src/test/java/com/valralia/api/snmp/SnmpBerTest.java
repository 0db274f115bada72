/*
 * Checks, byte by byte, the BER encoding of the SNMP value types. Each case encodes a value,
 * compares it with the expected tag-length-content bytes, decodes those bytes with
 * ASNTypes.decodeVar and re-encodes the result. This proves that both the class and the bytes
 * survive the round trip.
 */
package com.valralia.api.snmp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import org.junit.Test;

/** The BER rules the SNMP client rests on: each type encodes to its bytes and decodes back. */
public class SnmpBerTest
{
  /**
   * Takes ints so literals like 0xFF need no casts; the byte cast keeps the low 8 bits.
   */
  static byte[] bytes(int... b)
  {
    byte[] r = new byte[b.length];
    for (int i = 0; i < b.length; i++)
      r[i] = (byte) b[i];
    return r;
  }

  /** Encodes var, checks the bytes, decodes them and returns what was read. */
  static SnmpVar roundTrip(SnmpVar var, byte[] expected) throws Exception
  {
    assertArrayEquals(var.toString(), expected, var.encode());
    SnmpVar back = ASNTypes.decodeVar(new ByteArrayInputStream(expected));
    assertEquals(var.getClass(), back.getClass());
    assertArrayEquals(expected, back.encode());
    return back;
  }

  @Test
  public void integersAreMinimalTwosComplement() throws Exception
  {
    assertEquals("0", roundTrip(new SnmpInt(0), bytes(0x02, 0x01, 0x00)).toString());
    assertEquals("127", roundTrip(new SnmpInt(127), bytes(0x02, 0x01, 0x7F)).toString());
    // 128 needs two content bytes, 00 80, because a lone 0x80 would decode as -128; in the same
    // way -129 becomes FF 7F.
    assertEquals("128", roundTrip(new SnmpInt(128), bytes(0x02, 0x02, 0x00, 0x80)).toString());
    assertEquals("-1", roundTrip(new SnmpInt(-1), bytes(0x02, 0x01, 0xFF)).toString());
    assertEquals("-129", roundTrip(new SnmpInt(-129), bytes(0x02, 0x02, 0xFF, 0x7F)).toString());
    assertEquals("2147483647", roundTrip(new SnmpInt(Integer.MAX_VALUE), bytes(0x02, 0x04, 0x7F, 0xFF, 0xFF, 0xFF)).toString());
    assertEquals("-2147483648", roundTrip(new SnmpInt(Integer.MIN_VALUE), bytes(0x02, 0x04, 0x80, 0, 0, 0)).toString());
  }

  @Test
  public void countersAreUnsigned() throws Exception
  {
    // 65535 gets a leading 00 so that the top bit of FF is not read as a sign: 41 03 00 FF FF.
    assertEquals("65535", roundTrip(new SnmpCounter(65535), bytes(0x41, 0x03, 0x00, 0xFF, 0xFF)).toString());
    // An agent may send the top bit set without the leading zero: still unsigned.
    SnmpVar c = ASNTypes.decodeVar(new ByteArrayInputStream(bytes(0x41, 0x04, 0xFF, 0xFF, 0xFF, 0xFE)));
    assertEquals(new BigInteger("4294967294"), c.getValue());
    // Re-encoding adds the leading zero, giving length 5 and bytes unlike the input, which is why
    // roundTrip is not used here.
    assertArrayEquals(bytes(0x41, 0x05, 0x00, 0xFF, 0xFF, 0xFF, 0xFE), c.encode());
  }

  @Test
  public void oidsPackTheFirstTwoArcsAndUseBase128ForLargeArcs() throws Exception
  {
    // The first two arcs 1.3 are packed into one byte, 40*1+3 = 43 = 0x2B; each later small arc is
    // one byte.
    assertEquals("1.3.6.1.2.1.1.1.0", roundTrip(new SnmpOID("1.3.6.1.2.1.1.1.0"),
      bytes(0x06, 0x08, 0x2B, 0x06, 0x01, 0x02, 0x01, 0x01, 0x01, 0x00)).toString());
    // 8072 = 63*128 + 8, so it becomes 0xBF (0x80 | 63, more bytes follow) and then 0x08.
    assertEquals("1.3.6.1.4.1.8072.3.2.10", roundTrip(new SnmpOID("1.3.6.1.4.1.8072.3.2.10"),
      bytes(0x06, 0x0A, 0x2B, 0x06, 0x01, 0x04, 0x01, 0xBF, 0x08, 0x03, 0x02, 0x0A)).toString());
    // 128 is 81 00, 16383 = 127*128 + 127 is FF 7F, and 2147483647 takes five bytes, 87 FF FF FF
    // 7F.
    assertEquals("1.3.128.16383.2147483647", roundTrip(new SnmpOID("1.3.128.16383.2147483647"),
      bytes(0x06, 0x0A, 0x2B, 0x81, 0x00, 0xFF, 0x7F, 0x87, 0xFF, 0xFF, 0xFF, 0x7F)).toString());
  }

  @Test
  public void ipAddressesAreTheirFourBytes() throws Exception
  {
    // Tag 0x40 with exactly the four address bytes as content.
    assertEquals("10.1.2.3", roundTrip(new SnmpIpAddress(bytes(10, 1, 2, 3)), bytes(0x40, 0x04, 10, 1, 2, 3)).toString());
  }

  @Test
  public void octetStringsKeepTheirBytesWithShortAndLongLengths() throws Exception
  {
    assertEquals("TestLab", roundTrip(new SnmpOctetString("TestLab"),
      bytes(0x04, 0x07, 'T', 'e', 's', 't', 'L', 'a', 'b')).toString());
    assertEquals("", roundTrip(new SnmpOctetString(""), bytes(0x04, 0x00)).toString());
    // 300 bytes exceed the short length form's 127, so 0x82 says two length bytes follow, 0x012C =
    // 300; 304 = 4 header bytes + 300. raw[0] = 0xFF checks that a high byte comes through
    // unchanged.
    byte[] raw = new byte[300];
    raw[0] = (byte) 0xFF;
    byte[] enc = new byte[304];
    System.arraycopy(bytes(0x04, 0x82, 0x01, 0x2C), 0, enc, 0, 4);
    System.arraycopy(raw, 0, enc, 4, 300);
    assertArrayEquals(raw, (byte[]) roundTrip(new SnmpOctetString(raw), enc).getValue());
  }
}
