/*
 * Adapts a step counter to an XDialog's percentage display. index counts steps out of length, and
 * each change sends the converted percentage to the dialog. Messages, cancel checks and dismissal
 * go straight through to the dialog.
 */
package com.valralia.api.unix;

import com.valralia.api.IMapProgressBar;

public class MapProgressBar implements IMapProgressBar {
    XDialog parent;

    int index = 0;
    int length = 0;

    MapProgressBar(XDialog parent, int length) {
	super();
	this.parent = parent;
	this.length = length;
    }

    public void setPercentComplete(int percent) {
	// The argument is stored as a step count, not used as a percentage, so with length 200 a value
	// of 50 shows as 25.
	index = percent;
	parent.setPercentComplete(getPct());
    }

    public void setProgressMessage(String text) {
	parent.setProgressMessage(text);
    }

    public void dismiss(int code) {
	parent.dismiss(code);
    }

    public boolean isCanceled() {
	return (parent.isCanceled());
    }

    public void increment() {
	index++;
	parent.setPercentComplete(getPct());
    }

    public void increment(int incr) {
	index += incr;
	parent.setPercentComplete(getPct());
    }

    public void reset() {
	index = 0;
	parent.setPercentComplete(getPct());
    }

    public void complete() {
	dismiss(0);
    }

    private int getPct() {
	GuiLog.log.println("progress idx/len : " + index + "/" + length);
	// A count past length is clamped to 100, and a count of zero or less to 0.
	if (index > length)
	    return (100);
	if (index <= 0)
	    return (0);
	if (length <= 0)
	    return (100);

	// Integer division truncates, so index 3 of length 8 gives 300 / 8 = 37.
	int ret = (index * 100) / length;
	GuiLog.log.println(ret + " complete");
	return (ret);
    }
}
