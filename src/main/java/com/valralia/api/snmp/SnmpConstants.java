/*
 * Holds shared SNMP protocol values: default ports, PDU tags, error-status and trap codes, and the
 * application type tags that ASNTypes.decodeVar switches on.
 */
package com.valralia.api.snmp;

public class SnmpConstants
{
  static int ReqID = 0;

  public static int SNMP_PORT      = 161;
  public static int SNMP_TRAP_PORT = 162;
  static int SNMP_MAX_LEN = 484;
  static int SNMP_VERSION_1 = 0;

  /**
   * PDU tags are context class with the constructed bit set, 0x80 | 0x20 = 0xA0, plus the PDU
   * number from 0 to 4.
   */
  public static final byte GET_REQ_MSG     = (byte) 0xA0;
  public static final byte GETNEXT_REQ_MSG = (byte) 0xA1;
  public static final byte GET_RSP_MSG     = (byte) 0xA2;
  public static final byte SET_REQ_MSG     = (byte) 0xA3;
  public static final byte TRP_REQ_MSG     = (byte) 0xA4;

  /**
   * SnmpException.exceptionString turns these status codes into messages.
   */
  static final byte SNMP_ERR_NOERROR    = 0;
  static final byte SNMP_ERR_TOOBIG     = 1;
  static final byte SNMP_ERR_NOSUCHNAME = 2;
  static final byte SNMP_ERR_BADVALUE   = 3;
  static final byte SNMP_ERR_READONLY   = 4;
  static final byte SNMP_ERR_GENERR     = 5;

  static final byte SNMP_TRAP_COLDSTART           = 0;
  static final byte SNMP_TRAP_WARMSTART           = 1;
  static final byte SNMP_TRAP_LINKDOWN            = 2;
  static final byte SNMP_TRAP_LINKUP              = 3;
  static final byte SNMP_TRAP_AUTHFAIL            = 4;
  static final byte SNMP_TRAP_EGPNEIGHBORLOSS     = 5;
  static final byte SNMP_TRAP_ENTERPRISESPECIFIC  = 6;

  /**
   * These repeat the universal tags in ASNTypes, so SnmpInt's type equals ASN_INTEGER and matches
   * decodeVar's integer case.
   */
  public static final byte INTEGER = 0x2;
  public static final byte STRING  = 0x4;
  public static final byte OBJID   = 0x6;
  public static final byte NULLOBJ = 0x5;

  /**
   * Application tags are ASN_APPLICATION (0x40) plus a number from 0 to 4; decodeVar maps each one
   * to its SnmpVar subclass.
   */
  public static final byte IPADDRESS = 0x40;
  public static final byte COUNTER   = 0x41;
  public static final byte GAUGE     = 0x42;
  public static final byte TIMETICKS = 0x43;
  public static final byte OPAQUE    = 0x44;

  static int SID_MAX_LEN = 64;
  static int MAX_NAME_LEN = 64;
}
