/*
 * Runs a switch: the selector is cast to int, labels are scanned in order for the first equal case
 * value, a default label is used when none matches, and each non-label child after the chosen
 * label runs, falling through later labels, until a break or return is flagged.
 */
package com.valralia.JSInterp;

public class ASTSwitchStatement extends SimpleNode {
    ASTSwitchStatement(int i) { super(i); }
    ASTSwitchStatement(JSParser p, int i) { super(p, i); }

    public void interpret() throws InterpException { 
	visit();
	current_line = line_num;
	jjtGetChild(0).interpret();
	int expr = cast_num(valueOf(pop())).intValue();
	int matchNo = -1, defaultNo = -1;
	int child_size = jjtGetNumChildren();
	for (int i = 1; i < child_size; i++) {
	    if (!(jjtGetChild(i) instanceof ASTSwitchLabel)) continue;
	    if (((ASTSwitchLabel)jjtGetChild(i)).is_default) {
		defaultNo = i;
	    } else {
		jjtGetChild(i).interpret();
		// Case values are cast directly to Integer, so a non-Integer case value throws
		// ClassCastException.
		int val = ((Integer)valueOf(pop())).intValue();
		if (val == expr) {
		    matchNo = i;
		    // The scan stops at the first match, so a default placed later is never recorded;
		    // without a match, defaultNo holds the last default seen.
		    break;
		}
	    }
	}
	if (matchNo == -1 && defaultNo != -1) {
	    matchNo = defaultNo;
	}
	// With selector 5, cases 1 and 2 and no default, nothing runs and null is pushed as the
	// statement value.
	if (matchNo == -1) {
	    push(null);
	    return;
	}
	clearBreak();
	for (int i = matchNo + 1; i < child_size; i++) {
	    if (!(jjtGetChild(i) instanceof ASTSwitchLabel)) 
		jjtGetChild(i).interpret();
	    if (foundBreak() || foundReturn()) break;
	}
	clearBreak();
	push(null);
    }
    public static Node jjtCreate(JSParser p, int id) { return new ASTSwitchStatement(p, id); }
}
