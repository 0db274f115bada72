/*
 * Evaluates a binary operator node: both children are interpreted onto the shared interpreter
 * stack, then calcOp pops them, resolves each through valueOf, picks an arithmetic domain from
 * their runtime types and pushes the result. Characters become strings when the other side is a
 * String, and int codes otherwise. A String on either side takes precedence, then a Boolean pair,
 * then any Double or Float, then any Long, then other Number pairs as int; any other pair is
 * compared by reference. Each typed helper switches on the same op codes and throws
 * InterpException for a code it has no case for.
 */
package com.valralia.JSInterp;

public class ASTOpNode extends SimpleNode {

    ASTOpNode(int id) { super(id); }
    ASTOpNode(JSParser p, int id) { super(p, id); }

    /**
     * Operator code handed to calcOp; the helpers' switch cases give each code its meaning.
     */
    int op;

    public void interpret() throws InterpException {
	visit();
	current_line = line_num;
	ASSERT(jjtGetNumChildren() == 2);
	// The left child is interpreted first, so its value sits below the right one; calcOp pops rhs
	// before lhs to match.
	jjtGetChild(0).interpret();
	jjtGetChild(1).interpret();
	calcOp(op);
    }

    // operator codes: each binary operator and its compound assignment share a case
    static Object long_op(int op, long lhs, long rhs) throws InterpException {
	// Arithmetic cases fall through to the Long boxing at the end, while comparisons return a
	// Boolean at once. Shift counts are narrowed to int, and Java uses only their low six bits, so
	// shifting by 65 shifts by 1. Dividing by zero throws ArithmeticException, not
	// InterpException.
	long result = -1;
	switch(op) {
	case 98:
	case 109: result = lhs - rhs; break;
	case 99:
	case 110: result = lhs * rhs; break;
	case 100:
	case 111: result = lhs / rhs; break;
	case 101:
	case 112: result = lhs & rhs; break;
	case 102:
	case 113: result = lhs | rhs; break;
	case 103:
	case 114: result = lhs ^ rhs; break;
	case 104:
	case 115: result = lhs % rhs; break;
	case 105:
	case 116: result = lhs << (int) rhs; break;
	case 106:
	case 117: result = lhs >> (int) rhs; break;
	case 107:
	case 118: result = lhs >>> (int) rhs; break;
	case 97:
	case 108: result = lhs + rhs; break;

	case 89: return new Boolean(lhs == rhs);
	case 92: return new Boolean(lhs != rhs);
	case 84: return new Boolean(lhs < rhs);
	case 83: return new Boolean(lhs > rhs);
	case 90: return new Boolean(lhs <= rhs);
	case 91: return new Boolean(lhs >= rhs);

	default: throw new InterpException("illegal op for Long");
	}
	return new Long(result);
    }

    static Object object_op(int op, Object lhs, Object rhs) throws InterpException {
	// A NullConstant becomes Java null so that two null literals compare equal under ==; any other
	// pair compares by identity, so two distinct but equal objects are unequal.
	if (lhs instanceof NullConstant) lhs = null;
	if (rhs instanceof NullConstant) rhs = null;

	switch(op) {
	case 89: return new Boolean(lhs == rhs);
	case 92: return new Boolean(lhs != rhs);
	default: throw new InterpException("illegal op for Object");
	}
    }

    static Object bool_op(int op, boolean lhs, boolean rhs) throws InterpException {
	// &, | and ^ here take two already-evaluated booleans; ordering comparisons have no case and
	// throw.
	boolean result = false;
	switch(op) {
	case 89: result = (lhs == rhs); break;
	case 92: result = (lhs != rhs); break;
	case 101:
	case 112: result = lhs & rhs; break;
	case 102:
	case 113: result = lhs | rhs; break;
	case 103:
	case 114: result = lhs ^ rhs; break;

	default: throw new InterpException("illegal op for Boolean");
	}
	return new Boolean(result);
    }

    public static void calcOp(int op) throws InterpException {
	///////////
	//
	// calculate binary operation and push result
	//
	///////////

	Object rhs = valueOf(pop());
	Object lhs = valueOf(pop());

	// A Character beside a String becomes a one-character string, so "a" + 'b' gives "ab";
	// otherwise a Character becomes its int code, so 'a' + 1 goes through int_op and gives 98.
	if ((lhs instanceof String) && (rhs instanceof Character)) {
	    rhs = rhs.toString();
	} else if ((lhs instanceof Character) && (rhs instanceof String)) {
	    lhs = lhs.toString();
	} else {
	    if (lhs instanceof Character)	lhs = new Integer(((Character)lhs).charValue());
	    if (rhs instanceof Character)	rhs = new Integer(((Character)rhs).charValue());
	}

	Object result = null;
	// A String on either side makes this a string op even if the other side is a Boolean, so "x"
	// == true compares "x" with "true".
	if ((lhs instanceof String) || (rhs instanceof String)) {
	    result = string_op(op, lhs.toString(), rhs.toString());
	} else if ((lhs instanceof Boolean) && (rhs instanceof Boolean)) {
	    result = bool_op(op, ((Boolean)lhs).booleanValue(), ((Boolean)rhs).booleanValue());
	} else if (lhs instanceof Boolean || rhs instanceof Boolean) {
	    throw new InterpException("illegal operation for type boolean");
	} else if (lhs instanceof Double || lhs instanceof Float || rhs instanceof Double || rhs instanceof Float) {
	    result = double_op(op, cast_num(lhs).doubleValue(), cast_num(rhs).doubleValue());
	} else if (lhs instanceof Long || rhs instanceof Long) {
	    result = long_op(op, cast_num(lhs).longValue(), cast_num(rhs).longValue());
	} else if (lhs instanceof Number && rhs instanceof Number) {
	    result = int_op(op, cast_num(lhs).intValue(), cast_num(rhs).intValue());
	} else { // rely on illegal op exception
	    // Pairs that are neither strings, booleans nor both numbers reach object_op, which accepts
	    // only its two equality codes.
	    result = object_op(op, lhs, rhs);
	}
	push(result);
    }
    static Object string_op(int op, String lhs, String rhs) throws InterpException {
	String result = null;
	// Only concatenation and equality are defined for strings; equality uses equals, so contents
	// are compared rather than identity.
	switch(op) {
	case 97:
	case 108:
	    result = lhs + rhs;
	    break;

	case 89:
	    return new Boolean(lhs.equals(rhs));
	case 92:
	    return new Boolean(!lhs.equals(rhs));

	default:
	    throw new InterpException("illegal op for String");
	}
	return result;
    }
    static Object int_op(int op, int lhs, int rhs) throws InterpException {
	// int results wrap on overflow instead of widening, e.g. Integer.MAX_VALUE + 1 gives
	// Integer.MIN_VALUE; shifts use the low five bits of rhs.
	int result = -1;

	switch(op) {
	case 101:
	case 112:	result = lhs & rhs; break;
	case 102:
	case 113:	result = lhs | rhs; break;
	case 98:
	case 109:	result = lhs - rhs; break;
	case 97:
	case 108:	result = lhs + rhs; break;
	case 99:
	case 110:	result = lhs * rhs; break;
	case 100:
	case 111:	result = lhs / rhs; break;
	case 103:
	case 114:	result = lhs ^ rhs; break;
	case 104:
	case 115:	result = lhs % rhs; break;
	case 105:
	case 116:		result = lhs << rhs; break;
	case 106:
	case 117:		result = lhs >> rhs; break;
	case 107:
	case 118:		result = lhs >>> rhs; break;

	    // comparisons
	case 89: return new Boolean(lhs == rhs);
	case 92: return new Boolean(lhs != rhs);
	case 84: return new Boolean(lhs < rhs);
	case 83: return new Boolean(lhs > rhs);
	case 90: return new Boolean(lhs <= rhs);
	case 91: return new Boolean(lhs >= rhs);
	    
	default: throw new InterpException("illegal op for Integer");
	}
	return new Integer(result);
    }

    static Object double_op(int op, double lhs, double rhs) throws InterpException {
	// There are no bitwise or shift cases for doubles, so 1.5 & 1 throws; division by zero gives
	// Infinity or NaN instead of throwing.
	double result = 0d;
	switch(op) {
	case 98:
	case 109:	result = lhs - rhs; break;
	case 97:
	case 108:	result = lhs + rhs; break;
	case 99:
	case 110:	result = lhs * rhs; break;
	case 100:
	case 111:	result = lhs / rhs; break;
	case 104:
	case 115:	result = lhs % rhs; break;
	    
	    // comparisons
	case 89: return new Boolean(lhs == rhs);
	case 92: return new Boolean(lhs != rhs);
	case 84: return new Boolean(lhs < rhs);
	case 83: return new Boolean(lhs > rhs);
	case 90: return new Boolean(lhs <= rhs);
	case 91: return new Boolean(lhs >= rhs);

	default:
	    throw new InterpException("illegal op for double");
	}
	return new Double(result);
    }

    public static Node jjtCreate(JSParser p, int id) { return new ASTOpNode(p, id); }
}
