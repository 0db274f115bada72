package com.valralia.JSInterp;

import java.util.Enumeration;
import java.util.Hashtable;

public class VarFrame {

	protected String functionName = null;
	protected String callinfo = null;
	protected Hashtable symtab = new Hashtable();
	
	/**
	 * Next active VarFrame: used to chase all active symbols for the active
	 * function invocations.
	 */
	protected VarFrame vf_next;
	
	protected Object return_value;
	protected boolean had_break;
	protected boolean had_continue;
	protected boolean had_return;

	/**
	 * Get the value associated with a simple symbol name
	 */
	Object getSymbol(String ident){
		Object obj = null;
		VarFrame vf;
		vf = this;
		// Walks from this frame outward through vf_next and stops at the first frame holding the
		// name, so an inner binding hides an outer one. A stored null never occurs, so a null
		// result means the name is unbound everywhere.
		while ((vf != null) && ((obj = vf.symtab.get(ident)) == null)) {
			vf = vf.vf_next;
		}
		return obj;
	}
	
	/**
	 * This routine will return the value associated with an identifier
	 * It takes an Ident as its argument.
	 * As it is possible for a Java class to be declared, the identifier may
	 * have a dot operator in it.  If this is the case, its routed to the
	 * resolveObject routine.
	 * @return the value associated with the object.
	 */
	Object getSymbol(Object ident) throws InterpException
	{
		Object val=null;
		String id = null;
		boolean has_index = false;
		int index = 0;
	
		if (ident instanceof Ident) {
			id = ((Ident) ident).name;
			has_index = ((Ident) ident).has_index;
			index = ((Ident) ident).index;
		} else {
			throw new InterpException("expected variable name");
		}
		if (id.indexOf(".") != -1) {
			ClassInst c = SimpleNode.resolveObject(id);
			// A dotted name resolves to a static class reference when there is no instance,
			// otherwise to the instance.
			val = (c.instance == null) ? (c.clazz) : c.instance;
		} else {
			val = getSymbol(id);
		}
		// Unbound names and dotted names resolving to nothing are both reported as uninitialized
		// rather than returning null.
		if (val == null) {
			throw new InterpException("uninitialized variable: " + id);
		}
		if (has_index) {
			try {
				// Interpreter Array values use their own get; any other value goes through
				// reflection, which rejects non-arrays and bad indexes, and that failure is
				// rethrown as JavaException.
				if (val instanceof Array) {
					val = ((Array) val).get(index);
				} else {
					val = java.lang.reflect.Array.get(val, index);
				}
			} catch (Exception e) {
				throw new JavaException(e);
			}
		}
		return val;
	}
	
	/**
	 * This routine will set the object associated with a symbol whose name is
	 * determined by an identifer
	 */
	void setSymbol(Object ident, Object val) throws InterpException {
		String id = null;
		boolean has_index = false;
		int index = 0;
		VarFrame vf = null, vfprev = null;

		if (ident instanceof Ident) {
			id = ((Ident) ident).name;
			has_index = ((Ident) ident).has_index;
			index = ((Ident) ident).index;
		} else {
			throw new InterpException("expected variable name");
		}

		//  just do linear search
		vfprev = null;
		vf = this;
		// Finds the innermost frame that already binds the name so assignment updates that binding
		// instead of shadowing it.
		while ((vf != null) && (vf.symtab.get(id) == null)) {
			vfprev = vf;
			vf = vf.vf_next;
		}//while
		// When no frame binds the name, vfprev is the last frame of the chain, so new names land
		// in the outermost frame.
		if (vf == null) {
			// not found anywhere, define it in the outermost frame
			vf = vfprev;
		}
		// An indexed store needs an existing array; a missing name gives null here and falls to
		// the "subscript on non-array" error.
		if (has_index) {
			Object o = vf.symtab.get(id);
			if (o instanceof Array) {
				Array v = (Array) o;
				try {
					v.set(index, val);
				} catch (Exception e) {
					if (JS.is_debug)
						JSDebugLog.printStackTrace(e);
					throw new JavaException(e);
				}
			} else if ((o != null) && o.getClass().isArray()) {
				try {
					java.lang.reflect.Array.set(o, index, val);
				} catch (Exception e) {
					if (JS.is_debug)
						JSDebugLog.printStackTrace(e);
					throw new JavaException(e);
				}
			} else {
				throw new InterpException("subscript on non-array: " +
						"Make sure array is created: " + id);
			}//if
		} else {
			// Null is stored as a NullConstant because Hashtable rejects null values, and lookups
			// treat a missing entry as unbound.
			if (val != null)
				vf.symtab.put(id, val);
			else
				//assigning a standard null to a variable
				vf.symtab.put(id, new NullConstant());
		}//if
	}
	
	public String toString(){	
		String vfstr = "VarFrame:\n";
		vfstr +=
			"\treturn_value: " + return_value + "\n" +
			"\thad_break: " + had_break + "\n" +
			"\thad_continue: " + had_continue + "\n" +
			"\thad_return: " + had_return + "\n" +
			"\tsymtab: " + symtab + "\n";
		if (vf_next != null){
			vfstr += "Next " + vf_next;
		}
		
		return vfstr;
	}
	
	VarFrame(){
		
	}
	void setCallInfo(String s) {
	    callinfo = s;
	}

    void printwhere() {
	VarFrame vf;
	String s;
	
	vf = this;
	while(vf != null) {
	    if(vf.functionName != null) {
	    	JSDebugLog.log.print("Function: " + vf.functionName 
	    			           + " ( ");

				for(Enumeration e = vf.symtab.keys();e.hasMoreElements();){
					String var = (String) e.nextElement();
					JSDebugLog.log.print(var + "=" + vf.symtab.get(var).toString() + " ");
				}

			JSDebugLog.log.println(" )");
			JSDebugLog.log.println("\tCalled from: " + vf.callinfo);
	    }
	    vf = vf.vf_next;
		}
		
		
	}
	
	void declareSymbol(Object ident, Object val) throws InterpException {
	    String id = null;
	    Object old;

	    // A null name or value is ignored silently instead of declaring anything.
	    if(ident == null ||  val == null) return;

	    if (ident instanceof Ident)
		id = ((Ident) ident).name;
	    else
		throw new InterpException("expected variable name");

	    if (((Ident) ident).has_index)
		throw new InterpException("illegal subscript: " + id);

	    // Declaration touches only this frame, so it may shadow the same name in outer frames;
	    // redeclaring here replaces the value after a warning.
	    old = symtab.get(id);
	    if (old != null)
		JSDebugLog.log.println("Warning: Overriding value " + old);

	    symtab.put(id,  val);
	}
	void dumpState(){
	
		Enumeration e;
		String var;
		// Prints every frame from this one outward, innermost first.
		for (VarFrame vf = this;vf != null; vf = vf.vf_next){
			e = vf.symtab.keys();
			if (vf.functionName != null) {
				JSDebugLog.log.println("Function: " + vf.functionName);
			}
			JSDebugLog.log.println("Printing Local state----------------------------------");
			while(e.hasMoreElements()){
				var = (String) e.nextElement();
				JSDebugLog.log.print("Variable " + var);
				JSDebugLog.log.println(" has the Value: " + vf.symtab.get(var).toString());
			}
			JSDebugLog.log.println("Printing Local state----------------------------------");
		}
		
	}

    void setFunctionName(String name) {
	functionName = new String(name);
	if (JS.is_debug)
	    JSDebugLog.log.println("setting function name to " + functionName);
    }
}
