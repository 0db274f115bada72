package com.valralia.api.snmp;

import java.math.BigInteger;

/**
 * The SnmpTimeticks represents the SNMP TimeTicks datatype.  It
 * extends the SnmpUnsignedInt base class and overrides the toString() 
 * method.
 * 
 *
 */

public class SnmpTimeticks extends SnmpUnsignedInt {

    public SnmpTimeticks(int value) {
	super(value);
	// Set after super, which sets INTEGER, so the encoded tag is TIMETICKS.
	type = SnmpConstants.TIMETICKS;
    }


    /**
     * The toString() method returns the time value, given in hundredths
     * of a second, as days, hours, minutes and seconds.
     *
     * @return String
     */

    public String toString() {
	StringBuffer buf = new StringBuffer();
	// Ticks are hundredths of a second. For example, 9000000 gives 90000 s, shown as 1 day, 1
	// hours, 0 minutes, 0 seconds.
	long bigSeconds = ((BigInteger)this.getValue()).longValue() / 100;

	int days = (int)(bigSeconds / (24 * 3600));
	bigSeconds = bigSeconds % (24 * 3600);
	int hours =(int) (bigSeconds / 3600);
	bigSeconds = bigSeconds % 3600;
	int minutes = (int)(bigSeconds / 60);
	int seconds = (int)(bigSeconds % 60);

	// The day part is left out under one day; hours, minutes and seconds always appear.
	if (days == 1)  {
	    buf.append("1 day, ");
	} else if (days == 0) { 
	} else {
	    buf.append(days).append (" days, "); 
	}

	buf.append(hours).append (" hours, ").
	    append (minutes).append (" minutes, ").
	    append (seconds).append (" seconds. ");

	return buf.toString();
    }
}
