/*
 * Pairs an error kind with a code. SnmpException carries it, and SnmpApi logs it when it appears
 * in result arrays.
 */
package com.valralia.api.snmp;

public class SnmpErrors
{
  private int type;
  private int code;

  public static final int GENERIC          = 1;
  public static final int SNMP_ERROR       = 2;
  public static final int TIME_OUT         = 3;
  public static final int ENCODE_ERROR     = 4;
  public static final int DECODE_ERROR     = 5;
  public static final int INVALID_TAG      = 6;
  public static final int INVALID_LENGTH   = 7;
  public static final int INVALID_TYPE     = 8;
  public static final int INVALID_VERSION  = 9;
  public static final int INTEGER          = 10;
  public static final int INVALID_HOST     = 11;
  public static final int UNSUPPORTED_TAG  = 12;
  public static final int TAG_TOOBIG       = 13;
  public static final int INDEF_LENGTH     = 14;
  public static final int LENGTH_TOOLONG   = 15;
  public static final int INVALID_OID      = 16;

  /**
   * type takes one of the constants below. code carries the detail that ASNTypes passes, such as
   * the tag byte for UNSUPPORTED_TAG or the length for INVALID_LENGTH.
   */
  public SnmpErrors(int aType, int aCode)
  {
    type = aType;
    code = aCode;
  }

  public int getType()
  {
    return type;
  }

  public int getCode()
  {
    return code;
  }
}
