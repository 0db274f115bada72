/*
 * Provides the base node of a script interpreter's parse tree and the runtime state that every
 * node shares. The parser builds the tree through the jjt methods, and each subclass's interpret
 * pushes and pops values on one static operand stack. Static chains of variable frames and try
 * frames back scoping and unwinding, and script functions are found in fntab. callFunction runs a
 * script function in a new frame, and a dotted Java call goes through call_method, resolveObject,
 * call_method_name and get_method to a reflective invoke. visit handles debugger stops and
 * progress output, and dup deep-copies a subtree.
 */
package com.valralia.JSInterp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Each instance is one tree node whose id selects its display name. Cloneable lets dup start from
 * a shallow clone.
 */
public class SimpleNode
		implements Node, Cloneable {
	protected Node parent;

	protected Node[] children;

	/**
	 * Index into JSParserTreeConstants.jjtNodeName; toString fails with
	 * ArrayIndexOutOfBoundsException if it is out of range.
	 */
	protected int id;

	protected JSParser parser;

	/**
	 * Set the first time visit counts this node toward progress, so revisiting it in a loop does
	 * not raise the count again.
	 */
	public boolean visited;

	/**
	 * The last percentage reported, shared by all nodes; a new value is reported only when it is
	 * higher.
	 */
	static int percent_complete;

	public SimpleNode(int i) {
		id = i;
	}

	public SimpleNode(JSParser p, int i) {
		this(i);
		parser = p;
	}

	public static Node jjtCreate(JSParser p, int id) {
		return new SimpleNode(p, id);
	}

	@Override
	public void jjtOpen() {}

	@Override
	public void jjtClose() {}

	@Override
	public void jjtSetParent(Node n) {
		parent = n;
	}

	@Override
	public Node jjtGetParent() {
		return parent;
	}

	/**
	 * The array grows to exactly i + 1 when i is past its end, and any skipped slots stay null.
	 * For example, adding at index 2 to an empty node gives length 3 with slots 0 and 1 null.
	 * jjtGetNumChildren counts those null slots, so dump, dup and count_subtree skip nulls.
	 */
	@Override
	public void jjtAddChild(Node n, int i) {
		if (children == null) {
			children = new Node[i + 1];
		}
		else if (i >= children.length) {
			Node c[] = new Node[i + 1];

			System.arraycopy(children, 0, c, 0, children.length);

			children = c;
		}

		children[i] = n;
	}

	@Override
	public Node jjtGetChild(int i) {
		// There is no bounds check; with no children the array is null and this throws
		// NullPointerException.
		return children[i];
	}

	@Override
	public int jjtGetNumChildren() {
		return (children == null) ? 0 : children.length;
	}

	public String toString() {
		return JSParserTreeConstants.jjtNodeName[id];
	}

	public String toString(String prefix) {
		return prefix + toString();
	}

	/**
	 * Prints the node name and child count, then recurses with one more space of indent. Every
	 * child must be a SimpleNode.
	 */
	public void dump(String prefix) {
		System.out.println(toString(prefix) +
			" " +
			((children != null) ? children.length : 0));
		if (children != null) {
			for (int i = 0; i < children.length; ++i) {
				SimpleNode n = (SimpleNode) children[i];
				if (n != null) {
					n.dump(prefix + " ");
				}
			}
		}
	}

	// DEBUG/PROGRESS METHOD >>>

	public int line_num;

	/**
	 * Set by interpret from line_num, and passed to JS.dispatchCheck before each Java call.
	 */
	public static int current_line;

	/**
	 * The debugger part acts only when line_num differs from the line last checked, so several
	 * nodes on one line stop at most once. It stops on a breakpoint, or in step mode when the
	 * level is no deeper than steplevel, or in step-into mode, or in step-out mode when the level
	 * is shallower than steplevel. The progress part then counts each node once.
	 */
	public void visit() {
		if (JS.debug_mode) {
			if (JS.dbg != null) {
				if (lastlinedebugged != line_num) {
					// line is new
					lastlinedebugged = line_num;
					if (JS.dbg.checkbreakpoint(line_num)
						|| (JS.dbg.stepMode && JS.dbg.steplevel >= JS.dbg
								.currentLevel())
						|| JS.dbg.stepIntoMode
						|| (JS.dbg.stepOutMode && JS.dbg.steplevel > JS.dbg
								.currentLevel())) {
						if (JS.is_debug) {
							System.out.println("breaking at line " + line_num);
						}
						JS.dbg.bpstop(line_num, this);
					}
				}
			}
		}
		if (!visited) {
			if (JS.visit_total > 0) {
				visited = true;
				JS.visit_count++;
				// Integer percentage; for example, visit_count 10 of visit_total 400 gives 2.
				int pct = (JS.visit_count * 100 / JS.visit_total);
				if (pct > percent_complete) {
					// Reports stop below 99, and none are made once last_pctdone reaches 99. If
					// the new value is below last_pctdone, last_pctdone is advanced by one and
					// reported instead, so reported values never go backwards.
					if (pct < 99 && JS.last_pctdone < 99) {
						if (pct < JS.last_pctdone) {
							pct = ++JS.last_pctdone;
						}
						else {
							JS.last_pctdone = pct;
						}
						// A JVM whose vendor name matches gets the value through the native
						// method. Any other JVM gets a control character and a numbered line on
						// standard output.
						String vname = System.getProperty("java.vendor");
						if (vname.startsWith("Microsoft")) {
							mdl_sendProgressMsg(pct);
						}
						else {
							System.out.print((char) 30);
							System.out.println("150: " + pct);
						}
						percent_complete = pct;
					}
				}
			}
		}
	}

	static native void mdl_sendProgressMsg(int pct);

	/**
	 * Counts this node plus the subtrees of children whose own class declares interpret.
	 * getDeclaredMethods ignores inherited methods, so a child that only inherits interpret is
	 * skipped together with everything below it.
	 */
	public int count_subtree() {
		int count = 1;
		if (children != null) {
			for (int i = 0; i < children.length; ++i) {

				SimpleNode n = (SimpleNode) children[i];
				if (n != null) {
					Class c = n.getClass();
					Method m[] = c.getDeclaredMethods();
					for (int j = 0; j < m.length; ++j) {
						if (m[j].getName().equals("interpret")) {
							count += n.count_subtree();
							break;
						}
					}
				}
			}
		}
		return count;
	}

	/**
	 * Shared by all nodes, so the line check in visit works across the whole tree.
	 */
	static int lastlinedebugged = 0;

	// <<< DEBUG/PROGRESS METHOD END
	// DUP/REVAL >>>>

	public SimpleNode dup() {
		// Deep copy of the subtree: each non-null child is dup'ed into a fresh array slot. Other
		// fields, parent included, are copied as they are by clone.
		SimpleNode n;
		try {
			// clone() copies fields shallowly, so the clone starts out sharing the children array
			// with this node; it gets an array of its own below.
			n = (SimpleNode) clone();
		}
		catch (CloneNotSupportedException ex) {
			// Not expected, since the class implements Cloneable; it is rethrown as an Error
			// rather than a checked exception.
			throw new Error(ex + "");
		}
		if (children != null) {
			n.children = children.clone();
			for (int i = 0; i < children.length; ++i) {
				SimpleNode c = (SimpleNode) children[i];
				if (c != null) {
					n.children[i] = c.dup();
				}
			}
		}
		return n;
	}

	// <<< DUP/REVAL METHODS END
	// STACK >>>>>>>>>>>>>>>>>>>>>>

	protected static Object[] stack = new Object[1024];

	/**
	 * -1 means empty. push pre-increments, so the stack holds at most 1024 values, and the next
	 * push throws ArrayIndexOutOfBoundsException.
	 */
	protected static int top = -1;

	protected static JavaException thrownException;

	// push and pop on the argument stack
	// used for communicating back and forth between this node and
	// nodes as you move up back down the parse tree

	protected static void push(Object obj) {
		stack[++top] = obj;
	}

	/**
	 * The name is not stored; this behaves exactly like push(obj).
	 */
	protected static void push(String name, Object obj) {
		stack[++top] = obj;
	}

	/**
	 * Popping an empty stack fails ASSERT with an Error rather than reading index -1.
	 */
	protected static Object pop() {
		ASSERT(top >= 0);
		return stack[top--];
	}

	/**
	 * Returns the top value without removing it.
	 */
	protected static Object top() {
		ASSERT(top >= 0);
		return stack[top];
	}

	protected static Object pop(String n) {
		ASSERT(top >= 0);
		return stack[top--];
	}

	/**
	 * Unlike top(), there is no assertion; on an empty stack this throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected static Object peek() {
		return (stack[top]);
	}

	// <<<<<<<<<<<<<<<<<<<<< STACK
	// TRY/CATCH/THROW >>>>>>>>>>

	protected static TryFrame tf_global = null;

	/**
	 * Starts as null, so the try-frame chain always ends in null.
	 */
	protected static TryFrame tf_top = tf_global;

	/**
	 * Records the current variable frame and stack height. The matching popTryFrame restores both,
	 * discarding any values pushed and frames entered since. Calls must be paired in last-in,
	 * first-out order.
	 */
	protected static void pushTryFrame() {
		TryFrame tf = new TryFrame();
		tf.tf_next = tf_top;
		tf_top = tf;
		tf.var_frame = vf_top;
		tf.stack_top = top;
	}

	protected static void popTryFrame() {
		ASSERT(tf_top != null);
		vf_top = tf_top.var_frame;
		top = tf_top.stack_top;
		tf_top = tf_top.tf_next;
	}

	// <<<<<<<<<<<<<<<<<<<<<<<<
	// SYMBOL TABLES >>>>>>>>>>>>

	public static Hashtable fntab = new Hashtable();

	/**
	 * Bottom of the frame chain; popVarFrame asserts it is never popped.
	 */
	public static VarFrame vf_global = new VarFrame();

	public static VarFrame vf_top = vf_global;

	public void pushVarFrame() {
		VarFrame vf = new VarFrame();
		vf.vf_next = vf_top;
		vf_top = vf;
	}

	/**
	 * Copies return_value into the caller's frame before unlinking, so a value set through
	 * set_return_value stays visible after the pop.
	 */
	public void popVarFrame() {
		ASSERT(vf_top.vf_next != null);
		vf_top.vf_next.return_value = vf_top.return_value;
		vf_top = vf_top.vf_next;
	}

	/**
	 * Declares in the innermost frame only.
	 */
	public static void declareVariable(Object o1, Object o2)
			throws InterpException {
		vf_top.declareSymbol(o1, o2);
	}

	public static Object getVariable(Object o) throws InterpException {
		return vf_top.getSymbol(o);
	}

	// ACTIVEX: special case for assignment of AX property
	public static void setActiveXVariable(Object parent_obj, Vector attr_names,
			Object val) throws InterpException {

		// Walks an ActiveX path. For a.b.c = v, attr_names is [a, b, c]: get("b") is invoked on
		// a's object, then set("c", v) on the result. Every get and set method is looked up on the
		// first object's class, not on the intermediate ones.
		Class parent_class = parent_obj.getClass();

		try {
			int i;
			Object fld_obj = parent_obj;
			Class clzz = parent_class;
			// skip over the first component -- we already have it
			for (i = 1; i < attr_names.size() - 1; ++i) {
				Class c = Class.forName("java.lang.String");
				java.lang.reflect.Method meth =
						clzz.getDeclaredMethod("get",
							new Class[]
							{ c });
				fld_obj = meth.invoke(fld_obj, (String) attr_names.elementAt(i));
				if (fld_obj == null) {
					throw new InterpException("unknown field: " +
						attr_names.elementAt(i));
				}
			}
			// last one is a set.
			Class c = Class.forName("java.lang.String");
			Class o = Class.forName("java.lang.Object");
			java.lang.reflect.Method meth =
					clzz.getDeclaredMethod("set",
						new Class[]
						{ c, o });
			meth.invoke(fld_obj, (String) attr_names.elementAt(attr_names
					.size() - 1), val);
		}
		catch (Exception e) {
			// Any failure, including a missing get/set method or a null intermediate, is reported
			// under the last name in the path.
			throw new InterpException("unknown field: " +
				(String) attr_names.elementAt(attr_names.size() - 1));
		}

	}

	// ACTIVEX <<<

	public static void setVariable(Ident name, Object value)
			throws InterpException {
		// Plain names go to the innermost frame. Dotted names are split into parts; the leading
		// part is either a variable or the shortest prefix that names a class, and the remaining
		// parts are walked as public fields.
		String fname = name.name;
		if (fname.indexOf('.') == -1) {
			vf_top.setSymbol(name, value);
		}
		else {
			// need to resolve pathname
			// ex: javax.accessibility.AccessibleState.BUSY
			Vector attr_names = new Vector(10);
			int old_off, off;
			// this is weird -- we always get full path, so we
			// conch on ahead and find fields and go one by one
			// instead of matching longest name down
			for (old_off = off = 0; (off = fname.indexOf('.', old_off)) != -1; old_off =
					off + 1) {
				// Adds the text before each dot; the line after the loop adds the rest. For
				// example, "x.y.z" gives [x, y, z].
				attr_names.addElement(fname.substring(old_off, off));
			}
			attr_names.addElement(fname.substring(old_off));
			int n_tries = attr_names.size();
			// initial assignment
			String tmpstr = (String) attr_names.elementAt(0);
			Class clzz = null;
			Object fld_obj = null;
			Field fld = null;
			Object obj = null;

			// this is silly, I bet I can do this better
			if ((fld_obj = vf_top.getSymbol(tmpstr)) != null) {
				// The leading part is a variable, so field walking starts at index 1 on its
				// runtime class.
				clzz = fld_obj.getClass();

				// ACTIVEX >>>
				if (System.getProperty("os.name").indexOf("Windows") != -1) {
					// is it an ActiveX object?
					if (clzz.getName().equals("com.valralia.api.MotActiveX")) {
						// we have an activex component
						setActiveXVariable(fld_obj,attr_names,value);
						return;
					}
				}

				// ACTIVEX <<<

				old_off = 1;
			}
			else { // object not yet declared, try again
				// Grows the prefix one part at a time until it names a class. For example,
				// java.awt.Color.red tries java, then java.awt, then java.awt.Color, leaving
				// old_off at 3. fld_obj stays null, so the first field read is static.
				clzz = chkClass(tmpstr);
				old_off = 1;
				while ((clzz == null) && (old_off < n_tries)) {
					tmpstr += ("." + (String) attr_names.elementAt(old_off));
					clzz = chkClass(tmpstr);
					old_off++;
				}
			}

			if (clzz == null) {
				throw new InterpException("unknown class: " + name);
			}
			// tmpstr is now best class we got, pick up the rest
			// and do the assignment

			for (off = old_off; off < n_tries; off++) {
				// obj keeps the owner of the current field, so after the loop obj and fld are the
				// owner and the last field, which is what the final set needs.
				obj = fld_obj;
				tmpstr = (String) attr_names.elementAt(off);
				try {
					fld = clzz.getField(tmpstr);
				}
				catch (NoSuchFieldException e) {
					throw new InterpException("unknown field: " + tmpstr);
				}
				try {
					// For a static field, obj may be null; Field.get ignores the instance argument
					// for static fields.
					fld_obj = fld.get(obj);
				}
				catch (IllegalAccessException e) {
					throw new InterpException("cannot access field: " + tmpstr);
				}
				// The next field is looked up on the runtime class of the value just read. The last
				// field's current value may be null; its class is not needed.
				if (off < n_tries - 1) {
					clzz = fld_obj.getClass();
				}
			}
			try {
				fld.set(obj, value);
			}
			catch (IllegalAccessException e) {
				throw new InterpException(
					"cannot set field (may be private or protected): " +
						fname);
			}
		}
	}

	/**
	 * Dereferences an Ident through the frame chain once; any other value is returned unchanged.
	 */
	public static Object valueOf(Object obj) throws InterpException {
		if (obj instanceof Ident) {
			return getVariable(obj);
		}
		return obj;
	}

	/**
	 * A null argument passes the cast and is returned as null, since casting null never throws.
	 * Only a non-Number value produces the error.
	 */
	public static Number cast_num(Object obj) throws InterpException {
		try {
			return (Number) obj;
		}
		catch (ClassCastException e) {
			throw new InterpException("Expected Number.  Got \"" +
				obj.getClass() + "\"");
		}
	}

	public static Integer cast_int(Object obj) throws InterpException {
		try {
			return (Integer) obj;
		}
		catch (ClassCastException e) {
			throw new InterpException("Expected Integer.  Got \"" +
				obj.getClass() + "\"");
		}
	}

	public static Boolean cast_bool(Object obj) throws InterpException {
		try {
			return (Boolean) obj;
		}
		catch (ClassCastException e) {
			throw new InterpException("Expected Boolean.  Got \"" +
				obj.getClass() + "\"");
		}
	}

	// <<<<<<<<<<<<<<<<<<<<<<<<
	// INTERP GADGETS >>>>>>>>>>>>

	public void callFunction(String fname, Object[] object_args)
			throws InterpException {
		// Lookup order: a script function in fntab, then the built-in prt, then a Java method
		// through call_method. Each normal return leaves exactly one value pushed, null when there
		// is no result.
		FunctionSym func = (FunctionSym) fntab.get(fname);
		if (func == null) {
			// if it's a built in primitive, use that
			if (fname.equals("prt")) {
				String str = "";
				for (int i = 0; i < object_args.length; i++) {
					// Concatenates the arguments with no separator; a null argument appears as
					// "null".
					str += object_args[i];
				}
				System.out.println(str);
				push(null);
			}
			else {
				Object result = call_method(fname, object_args);
				push(result);
			}
			return;
		}
		pushVarFrame();
		// Binds parameters by position. object_args needs at least func.args.length entries, and
		// extra ones are ignored. A null argument is stored as a NullConstant so the parameter
		// still has an entry.
		for (int i = 0; i < func.args.length; i++) {
			if (object_args[i] == null) {
				vf_top.symtab.put(func.args[i], new NullConstant());
			}
			else {
				vf_top.symtab.put(func.args[i], valueOf(object_args[i]));
			}
		}
		// Records the function name and call site on the frame, and brackets the body with
		// inFunction and exitFunction for the debugger.
		if (JS.debug_mode) {
			vf_top.setFunctionName(fname);
			String info =
					"line: " + line_num + " in " + JS.dbg.mapname;
			vf_top.setCallInfo(info);
			JS.dbg.inFunction();
		}
		JSLog.log.println("Calling : " + JS.currentMap() + "::" +
			fname + "()  at line: " + line_num);
		// If the body throws, the frame pushed above is not popped here; it stays current until
		// vf_top is restored, for example from a try frame's saved var_frame.
		func.codeBlock.interpret();
		if (JS.debug_mode) {
			JS.dbg.exitFunction();
		}
		// return_value is read while the callee frame is still current, because after popVarFrame,
		// vf_top refers to the caller.
		if (vf_top.return_value != null) {
			Object retval = valueOf(vf_top.return_value);
			popVarFrame();
			push(retval);
		}
		else {
			push(null);
			popVarFrame();
		}
	}

	/**
	 * Splits at the last dot: "a.b.c" calls method c on object a.b. A name with no dot uses
	 * JS.defobj as the object, and if defobj is null the call fails. On failure the object and
	 * method names are printed to standard error before rethrowing.
	 */
	public Object call_method(String method_name, Object[] object_args)
			throws InterpException {
		String objname, methname;
		int last_dot_i;

		// PARSE OUT METHOD NAME
		last_dot_i = method_name.lastIndexOf(".");
		if (last_dot_i == -1) {
			if (JS.defobj != null) {
				objname = JS.defobj;
				methname = method_name;
			}
			else {
				throw new InterpException("method not found: " +
					method_name);
			}
		}
		else {
			objname = method_name.substring(0, last_dot_i);
			methname = method_name.substring(last_dot_i + 1);
		}

		try {
			// RESOLVE CLASS/INSTANCE >>>>>
			ClassInst ci = resolveObject(objname);
			// RESOLVE CLASS/INSTANCE <<<<<
			return call_method_name(ci.clazz, ci.instance, methname,
				object_args);
		}
		catch (InterpException e) {
			System.err.println("Error calling method " + methname +
				" on object " + objname);
			throw e;
		}
	}

	// true if the second primitive type widens to the first
	public boolean canWidePrimConv(Class from_clazz, Class to_clazz) {

		// from_clazz is the formal parameter type and to_clazz is the argument type, as get_method
		// calls it. The result is true when the argument is a narrower numeric primitive. For
		// example, (double, int) gives true, so an int argument matches a double parameter.
		// Identical types, char and boolean give false.
		if (!from_clazz.isPrimitive() || !to_clazz.isPrimitive()) {
			return (false);
		}

		if (to_clazz == byte.class) {
			if (from_clazz == short.class || from_clazz == int.class ||
				from_clazz == long.class || from_clazz == float.class || from_clazz == double.class) {
				return (true);
			}
			else {
				return (false);
			}
		}

		else if (to_clazz == short.class) {
			if (from_clazz == int.class || from_clazz == long.class ||
				from_clazz == float.class || from_clazz == double.class) {
				return (true);
			}
			else {
				return (false);
			}
		}

		else if (to_clazz == int.class) {
			if (from_clazz == long.class || from_clazz == float.class ||
				from_clazz == double.class) {
				return (true);
			}
			else {
				return (false);
			}
		}

		else if (to_clazz == long.class) {
			if (from_clazz == float.class || from_clazz == double.class) {
				return (true);
			}
			else {
				return (false);
			}
		}

		else if (to_clazz == float.class) {
			if (from_clazz == double.class) {
				return (true);
			}
			else {
				return (false);
			}
		}
		else {
			return (false);
		}
	}

	public Method get_method_on_interface(Class clz, String name,
		Class[] param_clazzes) {
		// A public class is searched directly. Otherwise each of its interfaces is searched
		// recursively, and the first method found wins.
		Method result_method = null;

		if (Modifier.isPublic(clz.getModifiers())) {
			return (get_method(clz, name, param_clazzes));
		}

		// this is hacky and nonstandard
		// we are looking at a possilble non-public implementation of a public
		// interface
		Class[] interfaces = clz.getInterfaces();
		for (int i = 0; i < interfaces.length; i++) {
			if ((result_method = get_method_on_interface(interfaces[i], name,
				param_clazzes)) != null) {
				break;
			}
		}

		return (result_method);
	}

	/**
	 * Tries an exact public match with getMethod first. Otherwise it scans the public methods with
	 * the same name and arity, testing each parameter. For example, with an int argument,
	 * foo(long) matches through canWidePrimConv and foo(Object) matches through the wrapper
	 * Integer. The first hit in getMethods order is taken, and that order is unspecified.
	 */
	public Method get_method(Class clz, String name, Class[] param_clazzes) {
		Method meth = null;
		int i;

		try {
			meth = clz.getMethod(name, param_clazzes);

		}
		catch (NoSuchMethodException e) {
			Method[] meths = clz.getMethods();

			for (i = 0; i < meths.length; i++) {
				if (meths[i].getName().equals(name)) {
					Class[] formal_args = meths[i].getParameterTypes();
					// try to match method by looking at ANCESTRY
					// not superclass of interfaces
					if (formal_args.length == param_clazzes.length) {
						int k;
						for (k = 0; k < formal_args.length; k++) {
							// A null argument matches any parameter type, since every Class is an
							// instance of Object. A primitive argument also matches its wrapper
							// class and the wrapper's supertypes (Object, Number).
							if (((param_clazzes[k] == null) &&
								formal_args[k] instanceof Object)
									|| formal_args[k].isAssignableFrom(param_clazzes[k])
									|| ((param_clazzes[k] == char.class) && (formal_args[k] == char.class))
									|| canWidePrimConv(formal_args[k],
										param_clazzes[k])
									|| (param_clazzes[k].isPrimitive() && formal_args[k].isAssignableFrom(
										java.lang.invoke.MethodType.methodType(param_clazzes[k]).wrap().returnType()))) {

								continue;
							}
							else {
								break;
							}
						}
						if (k == formal_args.length) {
							meth = meths[i];
							break;
						}
					}
				}
			}
		}
		return meth;
	}

	/**
	 * Used when invoking a found method throws IllegalAccessException. It climbs to the nearest
	 * public superclass, which always ends at Object, and retries there. Failing that, it searches
	 * clz's own interfaces.
	 */
	public Method get_public_derived_method(Class clz, String name,
		Class[] param_clazzes) {

		Method result_method = null;
		Class derived_clz = clz;

		// first, try to find a public super class
		while (!Modifier.isPublic(derived_clz.getModifiers())) {
			derived_clz = derived_clz.getSuperclass();
		}
		if ((result_method = get_method(derived_clz, name, param_clazzes)) != null) {
			return (result_method);
		}

		// this is hacky and nonstandard
		// we are looking at a possilble non-public implementation of a public
		// interface
		Class[] interfaces = clz.getInterfaces();
		for (int i = 0; i < interfaces.length; i++) {
			if ((result_method = get_method_on_interface(interfaces[i], name,
				param_clazzes)) != null) {
				break;
			}
		}
		return (result_method);

	}

	/**
	 * Checks only the ancestors of c, not c itself, by name, stopping when getSuperclass returns
	 * null.
	 */
	boolean checkHierarchy(Class c) {
		while (true) {
			c = c.getSuperclass();
			if (c == null || c.equals("java.lang.Object")) {
				break;
			}
			else if (JS.is_debug) {
				JS.println("class is " + c.getName());
			}
			// if any of the objects parents direct subclasses of MapApi
			// return true;
			if (c.getName().equals("com.valralia.api.MapApi")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Also counts String as primitive, so the call log prints string argument values instead of
	 * their class name.
	 */
	private boolean isPrimitive(Class c) {
		if (c == null) {
			return false;
		}
		String n = c.getName();
		if (n != null) {
			if (n.equals("java.lang.String")) {
				return true;
			}
		}
		return c.isPrimitive();
	}

	private String SafeValue(Object x) {
		if (x == null) {
			return "<null>";
		}
		else {
			return x.toString();
		}
	}

	/**
	 * A null clz marks an ActiveX target, as returned by resolveActiveXReference, which is called
	 * through its call(String, Object[]) method. Otherwise the method is matched and invoked by
	 * reflection. Both paths map a null result to NullConstant, so the method never returns null.
	 */
	public Object call_method_name(Class clz, Object obj, String method_name,
		Object[] object_args) throws InterpException {
		Object result = null;
		// check and see if we have an activex object
		// we can only tell this if we don't have a class defn
		// meaning that the call was made on an object
		if (clz == null) {
			// A null class means the target came from ActiveX resolution. The call goes through
			// call(String, Object[]). Failures are logged and raised as a method error.
			try {
				JSLog.log.println("call_method_name()" + method_name +
					" with " + object_args.length + "args");
				Class h = new Object[1].getClass();
				Class c = Class.forName("java.lang.String");
				java.lang.reflect.Method meth =
						obj.getClass().getDeclaredMethod("call",
							new Class[]
							{ c, h });
				result = meth.invoke(obj, method_name, object_args);
			}
			catch (Throwable e_inv) {
				JSLog.log.println("trying to call activex method " +
					e_inv);
				if (e_inv instanceof java.lang.reflect.InvocationTargetException) {
					java.lang.reflect.InvocationTargetException inv =
							(java.lang.reflect.InvocationTargetException) e_inv;
					JSLog.printStackTrace(inv.getTargetException());
					JS.println("target: " + inv.getTargetException());
				}
				throw new InterpException("method error: " + e_inv);
			}
		}
		else // NORMAL METHOD CALL >>>>
		{

			// Besides computing the types, this replaces NullConstant entries in object_args with
			// null, so invoke passes a Java null.
			Class cparam[] = argv_to_classes(object_args);

			// Builds the log line. Primitive and String arguments show their values and others
			// show their class. For example, java.lang.Math with max(3, 4) logs "Calling :
			// java.lang.Math.max(3, 4) at line : …".
			StringBuffer whereb = new StringBuffer("Calling : ");
			whereb.append(clz.getName());
			whereb.append(".");
			whereb.append(method_name);
			whereb.append("(");
			for (int i = 0; i < cparam.length; i++) {
				if (i > 0) {
					whereb.append(", ");
				}
				if (cparam[i] == null) {
					whereb.append("<null>");
				}
				else if (isPrimitive(cparam[i])) {
					whereb.append(SafeValue(object_args[i]));
				}
				else {
					whereb.append(cparam[i].getName());
				}
			}
			whereb.append(") at line : ");
			whereb.append(line_num);
			JSLog.log.println(whereb.toString());

			Method meth = get_method(clz, method_name, cparam);
			// For eval and evalEncoded on a class with a MapApi ancestor, a fresh variable frame
			// surrounds the call. Each exit from the invoke try block below pops it exactly once.
			boolean careful = false;
			if (method_name.equals("eval")
					|| method_name.equals("evalEncoded")) {
				if (checkHierarchy(clz)) {
					JSLog.log.println("ENTERING " + method_name +
						" pushing frame on stack");
					careful = true;
					pushVarFrame();
				}
			}
			if (meth != null) {
				// A static method may be invoked with a null instance; a non-static one may not.
				if (obj != null ||
					(meth.getModifiers() & Modifier.STATIC) != 0) {
					try {
						// Runs before every invoke and may throw MethodCheckException, which is
						// handled below.
						JS.dispatchCheck(clz,
							method_name, cparam,
							JS.currentMap(),
							current_line);
						try {
							// Method.invoke unboxes wrappers and widens them to the matched
							// parameter type. For example, an Integer becomes a long for a long
							// parameter.
							result = meth.invoke(obj, object_args);
							if (careful) {
								JSLog.log.println("EXITING " +
									meth + " popping stack frame");
								popVarFrame();
							}
						}
						catch (IllegalAccessException e1) {
							// Raised when the matched method sits on a non-public class. The same
							// method is then retried through a public superclass or interface.
							JSLog.log.println("private class, looking for public superclass");
							if ((meth = get_public_derived_method(
								clz,
								method_name,
								cparam)) != null) {
								result = meth.invoke(obj, object_args);
								if (careful) {
									popVarFrame();
								}
							}
							else {
								throw e1;
							}
						}
					}
					catch (java.lang.reflect.InvocationTargetException e2) {
						if (careful) {
							popVarFrame();
						}
						JSLog.log.println("in InvocationTargetException");
						// Unwraps the exception thrown inside the called method. An Exception is
						// wrapped in JavaException; any other Throwable becomes an
						// InterpException.
						Throwable e2_target = e2.getTargetException();
						JSLog.log.println("Exception message : " +
							e2_target.getMessage());
						JSLog.printStackTrace(e2_target);
						if (e2_target instanceof Exception) {
							throw new JavaException(
								(Exception) e2_target);
						}
						else {
							throw new InterpException(
								"method error: " +
									e2_target.toString());
						}
					}
					catch (MethodCheckException e2) {
						if (careful) {
							popVarFrame();
						}
						JSLog.log.println("in MethodCheckException");
						JSLog.log.println("Exception message : " +
							e2.toString());

						if (e2 instanceof Exception) {
							throw new JavaException(e2);
						}
						else {
							throw new InterpException(
								"method error: " +
									e2.toString());
						}

					}

					catch (Throwable e2) {
						if (careful) {
							popVarFrame();
						}
						throw new InterpException("method error: " +
							e2.toString());
					}
				}
				else {
					JSLog.log.println("non-static " + method_name +
						" without instance");
					throw new InterpException(
						"calling non-static method without an instance: " +
							method_name);
				}
			}
			else {
				// Lists the argument classes; a null entry prints as "null", and primitives print
				// as, for example, "int".
				StringBuffer b_exc = new StringBuffer();
				b_exc.append("no method matching: ");
				b_exc.append(clz);
				b_exc.append(".");
				b_exc.append(method_name);
				b_exc.append("(");
				for (int i = 0; i < cparam.length; i++) {
					if (i > 0) {
						b_exc.append(", ");
					}
					b_exc.append(cparam[i]);
				}
				b_exc.append(")");
				throw new InterpException(b_exc.toString());
			}
		} // <<< NORMAL METHOD CALL

		if (result == null) {
			result = new NullConstant();
		}
		return result;
	}

	// ACTIVEX get operator
	public static ClassInst resolveActiveXReference(Object cvar_o,
		Vector attr_names) throws InterpException {
		// Like setActiveXVariable, but every remaining part is a get. The result carries a null
		// class, which routes later calls to the ActiveX path of call_method_name.
		Class clz;
		clz = cvar_o.getClass();
		try {
			int i;
			Object fld_obj = cvar_o;
			Class clzz = clz;
			// skip over the first component -- we already have it
			for (i = 1; i < attr_names.size(); ++i) {
				Class c = Class.forName("java.lang.String");
				java.lang.reflect.Method meth =
						clzz.getDeclaredMethod("get",
							new Class[]
							{ c });
				fld_obj = meth.invoke(fld_obj, (String) attr_names.elementAt(i));
				if (fld_obj == null) {
					throw new InterpException("unknown field: " +
						attr_names.elementAt(i));
				}
			}
			return new ClassInst(null, fld_obj);
		}
		catch (Exception e) {
			throw new InterpException("unknown field: " +
				(String) attr_names.elementAt(attr_names.size() - 1));
		}

	}

	/**
	 * Uses the same split and class-prefix search as setVariable, then reads each remaining field
	 * and returns the final value with its runtime class. For example, java.lang.System.out
	 * resolves to class java.lang.System, then the static field out. A name that is entirely a
	 * class leaves the instance null, so only static methods can be called on it.
	 */
	public static ClassInst resolveObject(String tested_name)
			throws InterpException {
		Class clz = null;
		Field fld = null;
		Vector attr_names = new Vector(10);
		int old_off, off;
		// this is weird -- we always get full path, so we
		// conch on ahead and find fields and go one by one
		// instead of matching longest name down

		for (old_off = off = 0; (off = tested_name.indexOf('.', old_off)) != -1; old_off =
				off + 1) {
			attr_names.addElement(tested_name.substring(old_off, off));
		}
		attr_names.addElement(tested_name.substring(old_off));

		int n_tries = attr_names.size();
		// initial assignment
		String tmpstr = (String) attr_names.elementAt(0);
		Object obj = null, fld_obj = null;

		// this is silly, I bet I can do this better
		if ((fld_obj = vf_top.getSymbol(tmpstr)) != null) {
			clz = fld_obj.getClass();
			// ACTIVEX >>>
			if (System.getProperty("os.name").indexOf("Windows") != -1) {
				// is it an ActiveX object?
				if (clz.getName().equals("com.valralia.api.MotActiveX")) {
					// we have an activex component
					return (resolveActiveXReference(fld_obj, attr_names));
				}
			}
			// ACTIVEX <<<
			old_off = 1;
		}
		else // object not yet declared, try again
		{
			clz = chkClass(tmpstr);
			old_off = 1;
			while ((clz == null) && (old_off < n_tries)) {
				tmpstr += ("." + (String) attr_names.elementAt(old_off));
				clz = chkClass(tmpstr);
				old_off++;
			}
		}

		if (clz == null) {
			throw new InterpException("unknown class: " + tested_name);
		}
		// tmpstr is now best class we got, pick up the rest
		// and do the assignment

		for (off = old_off; off < n_tries; off++) {

			tmpstr = (String) attr_names.elementAt(off);
			obj = null;
			try {
				fld = clz.getField(tmpstr);
			}
			catch (NoSuchFieldException e) {
				// arrays expose length as a pseudo-field
				if (clz.isArray() && tmpstr.equals("length")) {
					// Arrays have no length field, so it is read through Array.getLength, and the
					// walk stops; any parts after length are not visited.
					int len = java.lang.reflect.Array.getLength(fld_obj);
					fld_obj = new Integer(len);
					break;
				}
				else {
					throw new InterpException("unknown field: " + tmpstr);
				}
			}
			try {
				try {
					// load the class by name before reading the field
					Class.forName(clz.getName());
				}
				catch (Exception e_cls) {
					// ignored
				}

				// A static field is read without an instance. A non-static one is read from the
				// previous part's value.
				if (Modifier.isStatic(fld.getModifiers())) {
					fld_obj = fld.get(clz);
				}
				else {
					fld_obj = fld.get(fld_obj);
				}
			}
			catch (IllegalAccessException e) {
				throw new InterpException("cannot access field: " + tmpstr);
			}
			// The next field is looked up on the runtime class of the value just read, not on the
			// field's declared type.
			clz = fld_obj.getClass();
		}

		return (new ClassInst(clz, fld_obj));
	}

	public static Class chkClass(String maybe_name) {
		Class found_class;

		// "Array" always maps to the interpreter's own Array class. Other names are tried as fully
		// qualified, then under each imported package in enumeration order, and the first class
		// found wins.
		if (maybe_name.equals("Array")) {
			return _chkClass("com.valralia.JSInterp.Array");
		}
		else {
			//First check for a fully qualified path
			found_class = _chkClass(maybe_name);
			if (found_class != null)
				return found_class;

			//Now check for a class in an imported package
			Enumeration pkgs = JS.importedPackages.elements();
			while (pkgs.hasMoreElements()) {
				Object pkg = pkgs.nextElement();
				found_class = _chkClass(pkg + "." + maybe_name);
				if (found_class != null)
					return found_class;
			}
			return null;
		}
	}

	static Class _chkClass(String maybe_name) {
		Class tmp_res;
		try {
			// Only ClassNotFoundException maps to null; other loading errors propagate.
			tmp_res = JS.jscl.loadClass(maybe_name);
		}
		catch (ClassNotFoundException e) {
			tmp_res = null;
		}
		return tmp_res;

	}

	public static Class[] argv_to_classes(Object object_args[]) {
		Class classes[] = new Class[object_args.length];

		// Maps Integer, Long, Boolean, Double, Character and Byte to primitive classes so
		// getMethod can match primitive parameters. Other wrappers such as Short and Float keep
		// their wrapper class. For example, [5, "a", NullConstant] gives [int, String, null].
		for (int i = 0; i < object_args.length; i++) {
			if (object_args[i] != null &&
				!(object_args[i] instanceof NullConstant)) {
				if (object_args[i] instanceof Integer) {
					classes[i] = int.class;
				}
				else if (object_args[i] instanceof Long) {
					classes[i] = long.class;
				}
				else if (object_args[i] instanceof Boolean) {
					classes[i] = boolean.class;
				}
				else if (object_args[i] instanceof Double) {
					classes[i] = double.class;
				}
				else if (object_args[i] instanceof Character) {
					classes[i] = char.class;
				}
				else if (object_args[i] instanceof Byte) {
					classes[i] = byte.class;
				}
				else {
					classes[i] = object_args[i].getClass();
				}
			}
			else {
				classes[i] = null;
				object_args[i] = null;
			}
		}
		return classes;
	}

	/**
	 * Writes the innermost frame; callFunction reads it back before popping.
	 */
	public static void set_return_value(Object o) {
		vf_top.return_value = o;
	}

	/**
	 * Subclasses override this. The base version only records the line and prints an error.
	 */
	public void interpret() throws InterpException {
		current_line = line_num;
		// may be called by super... but if it counted subtree will do nothing
		JS.println("*** ERROR: interpret: caught by super class: " + this);
	}

	public static void ASSERT(boolean b) {
		if (!b) {
			// An Error, not an exception, so catch(Exception) blocks such as the one in
			// setActiveXVariable do not intercept it.
			throw new Error("Assertion failed");
		}
	}

	// <<< INTERP GADGETS

	void printwhere() {
		vf_top.printwhere();
	}

	void printstack() {
		DumpStack("BreakPoint");
		vf_top.dumpState();
	}

	public void DumpStack(String desc) {
		System.out.print(desc + ": top=" + top + "  [");
		// Prints from the top of the stack down to index 0.
		for (int i = top; i >= 0; i--) {
			System.out.print(stack[i] + ", ");
		}
		System.out.println("]");
	}

	public void setBreak() {
		// The break, continue and return flags live on the innermost frame, so they disappear with
		// that frame when it is popped.
		vf_top.had_break = true;
	}

	public boolean foundBreak() {
		return vf_top.had_break;
	}

	public void clearBreak() {
		// Clears both the break and the continue flag.
		vf_top.had_break = false;
		vf_top.had_continue = false; //Well, this is kind of a hack
	}

	public void setContinue() {
		vf_top.had_continue = true;
	}

	public boolean foundContinue() {
		return vf_top.had_continue;
	}

	public void setReturn() {
		vf_top.had_return = true;
	}

	public boolean foundReturn() {
		return vf_top.had_return;
	}

	/* de-escape a string */
	public static String descape_str(String str) {
		// Drops the first and last characters, normally the quotes. It handles backslash escapes
		// n, r, t, b and f, and any other escaped character is kept as it is, so \" gives " and \\
		// gives \. For example, "a\tb" in quotes gives a, then a tab, then b. An input shorter
		// than two characters, or a trailing lone backslash, throws
		// StringIndexOutOfBoundsException.
		String chck = str.substring(1, str.length() - 1);
		String newstr = "";
		int i, start;
		for (start = i = 0; i < chck.length(); ++i) {
			if (chck.charAt(i) == '\\') {
				newstr += chck.substring(start, i);
				i++;
				start = i + 1;
				char ch = chck.charAt(i);
				switch (ch) {
				case 'n':
					newstr += '\n';
					break;
				case 'r':
					newstr += '\r';
					break;
				case 't':
					newstr += '\t';
					break;
				case 'b':
					newstr += '\b';
					break;
				case 'f':
					newstr += '\f';
					break;
				default:
					newstr += ch;
					break;
				}
			}
		}
		newstr += chck.substring(start);

		return newstr;
	}

}
