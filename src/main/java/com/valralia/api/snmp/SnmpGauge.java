/*
 * Unsigned integer tagged GAUGE, the tag that decodeVar maps back to it.
 */
package com.valralia.api.snmp;

public class SnmpGauge extends SnmpUnsignedInt
{
  public SnmpGauge(int value)
  {
    super(value);
    type = SnmpConstants.GAUGE;
  }
}
