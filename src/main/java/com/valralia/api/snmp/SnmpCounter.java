/*
 * Unsigned integer tagged COUNTER, the tag that decodeVar maps back to it.
 */
package com.valralia.api.snmp;

public class SnmpCounter extends SnmpUnsignedInt
{
  public SnmpCounter(int value)
  {
    super(value);
    type = SnmpConstants.COUNTER;
  }
}
