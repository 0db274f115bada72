/*
 * Base node of the interpreter's syntax tree, holding the tree links that the parser builds
 * through jjtAddChild and jjtSetParent, plus static runtime state shared by every node while a
 * script runs. Values pass between nodes through one static operand stack. Variables live in a
 * linked chain of VarFrame objects headed by vf_top; a call pushes a frame, and popVarFrame hands
 * that frame's return value down to the caller's frame. A script call either runs a user function
 * found in fntab or goes through Java reflection: the dotted name is split into an object or class
 * and a member, the arguments are mapped to parameter classes, and a matching Method is found and
 * invoked. Try frames save the variable frame and stack top so both can be restored, and visit
 * drives debugger stops and progress reporting.
 */
package com.valralia.JSInterp;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Nodes are created by jjtCreate or subclasses, given their structure by the parser, and evaluated
 * through interpret, which subclasses override.
 */
public class SimpleNode implements com.valralia.JSInterp.Node, Cloneable {
    protected Node parent;
    /**
     * Filled by jjtAddChild, which can leave null slots when children are added out of order, so
     * walkers here skip null entries.
     */
    protected Node[] children;
    /**
     * Index into JSParserTreeConstants.jjtNodeName, used by toString.
     */
    protected int id;
    protected JSParser parser;
    /**
     * Set the first time visit runs on this node, so each node adds to the progress count at most
     * once, even inside loops.
     */
    public boolean visited;
    /**
     * Highest percentage reported so far, shared by all nodes; visit only reports a value above
     * it.
     */
    static int percent_complete;
    public int line_num;
    /**
     * Updated by interpret so the line currently executing is known outside any one node.
     */
    public static int current_line;

    // Last line checked by the debugger in visit()
    static int lastlinedebugged = 0;

    /**
     * Operand stack shared by all nodes, with a fixed 1024 slots; push does no bounds check, so
     * going past the last slot throws ArrayIndexOutOfBoundsException.
     */
    protected static Object[] stack = new Object[1024];
    /**
     * Index of the top element; -1 means the stack is empty, which pop and top guard against with
     * ASSERT.
     */
    protected static int      top = -1;

    protected static JavaException thrownException;

	// Global try frame
	protected static TryFrame tf_global = null;
	
	// Current Try frame
	protected static TryFrame tf_top = tf_global;

    /**
     * Maps a function name to its FunctionSym; callFunction checks it before "prt" or any Java
     * method, so a script function shadows them.
     */
    public static Hashtable fntab = new Hashtable();

    public static VarFrame vf_global = new VarFrame();
    /**
     * Head of the frame chain; frames above vf_global are pushed by pushVarFrame and removed by
     * popVarFrame or popTryFrame.
     */
    public static VarFrame vf_top = vf_global;

   	/**
   	 * Links a new empty frame above the current one, so declarations made afterwards land in the
   	 * new frame until it is popped.
   	 */
   	public void pushVarFrame() {
		VarFrame vf = new VarFrame();
		vf.vf_next = vf_top;
		vf_top = vf;
   	}

	/**
	 * Splits funcName at its last dot, so "a.b.c" calls method "c" on the object or class named
	 * "a.b". A name with no dot uses JS.defobj as the object name, or fails when no default object
	 * is set. resolveObject gives the class and instance, and call_method_name does the lookup and
	 * invocation.
	 */
	public Object call_method(String funcName, Object[] args)
		throws InterpException {
      Object[] rettuple;
      String objName, methName;
      int firstdot;

      if ((firstdot = funcName.lastIndexOf(".")) == -1) {
         if (JS.defobj == null)
            throw new InterpException("method not found: " + funcName);
         else {
            objName = JS.defobj;
            methName = funcName;
         }
      }
      else {
         objName = funcName.substring(0,firstdot);

         // Java method name comes after the dot.
         methName = funcName.substring(firstdot + 1);
      }

      try {
         rettuple = resolveObject(objName); // get the class and object from the method
	      return call_method_name((Class)rettuple[0],   // class
         rettuple[1], methName, args);			// object  
      }
	   catch (InterpException e) {
         // The failure is reported here and then rethrown unchanged, so callers still get the
         // original InterpException.
         System.err.println("Error calling method " + methName + " on object " + objName);
         throw e;
      }
      // Error message should be propagated up...
	}

    void printstack() {
       DumpStack("BreakPoint");
       vf_top.dumpState();
    }

    // Can a primitive argument of type 'from' be widened to the primitive type 'to'?
    public boolean canWidePrimConv(Class to, Class from) {
       if (!to.isPrimitive() || !from.isPrimitive())
          return false;

       if (from == byte.class)
          return to == short.class || to == int.class || to == long.class || to == float.class || to == double.class;
       if (from == short.class)
          return to == int.class || to == long.class || to == float.class || to == double.class;
       if (from == int.class)
          return to == long.class || to == float.class || to == double.class;
       if (from == long.class)
          return to == float.class || to == double.class;
       if (from == float.class)
          return to == double.class;

       return false;
    }

    public void interpret() throws InterpException {
       // Records the line before reporting, so current_line points at the node that has no
       // interpret of its own.
       current_line = line_num;
       JS.println("*** ERROR: interpret: caught by super class: " + this);
    }

    /**
     * Counts this node plus the subtrees of children whose class itself declares interpret;
     * getDeclaredMethods ignores inherited methods, so a child that only inherits interpret is
     * skipped together with everything below it.
     */
    public int count_subtree() {
       int count = 1;

       if (children != null) {
          for (int i = 0; i < children.length; i++) {
             SimpleNode n = (SimpleNode) children[i];
             if (n != null) {
                // Only count children whose class declares its own interpret()
                Method[] methods = n.getClass().getDeclaredMethods();
                for (int j = 0; j < methods.length; j++) {
                   if (methods[j].getName().equals("interpret")) {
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
	 * Unlike top, peek does no ASSERT, so on an empty stack stack[-1] throws
	 * ArrayIndexOutOfBoundsException instead of the assertion Error.
	 */
	protected static Object peek() {
		return stack[top];
	}

	protected static Object top() {
		ASSERT(top >= 0);
		return stack[top];
	}

    /**
     * Invokes methname on class c with object o, which may be null for static methods. When c is
     * null, as resolveObject returns for a control object reached through its get method, the
     * object's own call(String, Object[]) method is invoked with the name and arguments. Otherwise
     * the arguments are mapped to classes and matched with get_method. A null result becomes a
     * NullConstant, so callers can tell "returned nothing" from a failed lookup.
     */
    public Object call_method_name(Class c, Object o, String methname, Object[] mdl_args)
		throws InterpException {
       Object retval = null;

        // If the class is null but the object is valid, use the object's call method
       if(c == null) {
          try {
         	 Class cls[] = new Class[2];
         	 Class str_class, argv_class;

         	 // cls[0] is type for string
         	 argv_class = (new Object[1]).getClass();
         	 str_class = Class.forName("java.lang.String");

         	 cls[0] = str_class;	// methname
         	 cls[1] = argv_class;	// args
         	 // getDeclaredMethod only finds a call method declared on the object's exact class,
         	 // not one it inherits.
         	 Method m = o.getClass().getDeclaredMethod("call", cls);

            retval = m.invoke(o, methname, mdl_args);
          }
          catch (Throwable e) {
            if (e instanceof InvocationTargetException) {
               InvocationTargetException inv_e = (InvocationTargetException)e;

   				JS.println("target: " + inv_e.getTargetException());
            }
            throw new InterpException("method error: " + e.toString());
          }

          return retval;
       }

		// If you fall to here, the class is not null and the object can be null (for static members)

        Class[] argcls = argv_to_classes(mdl_args);

		Method m = get_method(c, methname, argcls);

		boolean isEval = false;

        if (JS.is_debug)
    		JS.println("\n\nmethname is " + methname + " classname is " + c.getName() + "\n\n");

		// eval and evalEncoded on a subclass of com.valralia.api.MapApi get their own variable frame
		// for the length of the call. Once the method is invoked, every exit path below pops it again.
		if ((methname.equals("eval") || methname.equals("evalEncoded")) && checkHierarchy(c)) {
            if (JS.is_debug)
    			JS.println("ENTERING " + methname + " pushing frame on stack");

			isEval = true;
			pushVarFrame();
		}

   		if (m != null) {
   			// check for an object if method is not static
   			if (o == null && ((m.getModifiers() & Modifier.STATIC) == 0))
   				throw new InterpException("calling non-static method without an instance: " + methname);

   			try {
   	           	try {
                	// Method.invoke unboxes wrapper arguments and widens them where needed, so an
                	// Integer argument can be passed to a double parameter found by widening.
                	retval = m.invoke(o, mdl_args);

            		if (isEval) {
                       if (JS.is_debug)
   						JS.println("EXITING " + m + " popping stack frame");

     					popVarFrame();
             		}
                }
   	            catch (IllegalAccessException e) {
   					// Accessed non-public variable, check super class for an interface
                    Method derived_method = get_public_derived_method(c, methname, argcls);
                    if (derived_method != null) {
            			retval = derived_method.invoke(o, mdl_args);

            			if (isEval) {
     					popVarFrame();
            			}
                    }
                    else {
     					// This rethrow is not caught by the InvocationTargetException clause and
     					// ends up in the Throwable clause, which wraps it as InterpException.
     					throw e;
                    }
   				}
   			}
   			catch (InvocationTargetException e) {
    			if (isEval) {
     					popVarFrame();
                }
                System.out.println("in InvocationTargetException");
                Throwable throwit = e.getTargetException();
                System.out.println("Throwable " + throwit.getMessage());
            	// A JavaException thrown from this catch clause is not caught by the catch
            	// (Throwable) clause of the same try, so script-visible Java exceptions reach the
            	// caller unwrapped as JavaException.
            	if(throwit instanceof Exception)
   					throw new JavaException((Exception) throwit);
               else
						throw new InterpException("method error: " + throwit.toString());
   			} catch (Throwable ex) {
    			if (isEval) {
     					popVarFrame();
                }
   				throw new InterpException("method error: " + ex.toString());
   			}
   		}

   		else {
   			String arglist = "";

   			// dump the argument types to the error
   			for (int i = 0; i < argcls.length; i++) {
   				arglist += argcls[i] + ",";
   			}
  			throw new InterpException("no method matching: " + c + "." + methname + "(" + arglist + ")");
   		}

        if (retval == null)
            retval = new NullConstant();

		return retval;
	}

    // Strip the surrounding quotes from a source string and convert escape
    // sequences to their special characters.

    public static String descape_str(String s) {
        // Assumes s is at least two characters long, with quotes at both ends. Text between
        // escapes is copied in slices from last up to the backslash; for the source "a\tb" the
        // result is a, a tab, then b.
        s = s.substring(1, s.length()-1);
        String buf, tmp;
        int last = 0;
        char c;

        buf = "";

        for (int i = 0; i < s.length(); i++) {
            c = s.charAt(i);

            if (c == '\\') {
                tmp = s.substring(last, i);
                buf = buf + tmp;

                // Skip over slash
                i++;
                // Points just past the escape character, so the next slice starts after the escape
                // pair.
                last = i + 1;

                char c2 = s.charAt(i);
                switch (c2) {
                    case 'n':
                        buf = buf + '\n';
                        break;
                    case 'b':
                        buf = buf + '\b';
                        break;
                    case 't':
                        buf = buf + '\t';
                        break;
                    case 'f':
                        buf = buf + '\f';
                        break;
                    case 'r':
                        buf = buf + '\r';
                        break;
                    default:
                        // Any other escaped character is kept as itself, so an escaped backslash
                        // gives one backslash and an escaped quote gives one quote.
                        buf = buf + (char) c2;
                        break;
                }
            }
        }
        buf = buf + s.substring(last);
        return buf;
    }

	/**
	 * Always leaves exactly one value on the operand stack: null for "prt" or for a function that
	 * returned nothing, otherwise the Java result or the function's return value. mdl_args must
	 * hold at least as many entries as fs.args names, since each parameter is bound by index.
	 */
	public void callFunction(String methname, Object[] mdl_args)
		throws InterpException {

		FunctionSym fs;

		if ((fs = (FunctionSym) fntab.get(methname)) == null) {
			// Try native method
		 	if (methname.equals("prt")) {
		 		String msg = "";
		 		for (int i = 0; i < mdl_args.length; i++) {
		 			// Arguments are joined with no separator, so prt("a", 1) prints "a1".
		 			msg += mdl_args[i];
		 		}
		 		System.out.println(msg);
				push(null);
            }
			else {
                Object rval = call_method(methname, mdl_args);
		 		push(rval);
			}
		}
		else {
			pushVarFrame();

			for (int i = 0; i < fs.args.length; i++) {
                // Null arguments are stored as NullConstant; an Ident argument is resolved to its
                // current value in the caller's frame before the new frame takes over lookups.
                if (mdl_args[i] == null)
                    vf_top.symtab.put(fs.args[i],
                        new NullConstant());
                else
    				vf_top.symtab.put(fs.args[i],
    					valueOf(mdl_args[i]));
			}

            // Set the function name for the local frame
            if (JS.debug_mode) {
                vf_top.setFunctionName(methname);
                String s = "line: " + line_num + " in " + JS.dbg.mapname;
                vf_top.setCallInfo(s);
                JS.dbg.inFunction();
            }

			fs.codeBlock.interpret();

            if (JS.debug_mode) {
                JS.dbg.exitFunction();
            }

			// Push the function's return value, or null if it returned none
			if (vf_top.return_value != null) {
				Object retval = valueOf(vf_top.return_value);
				popVarFrame();
				push(retval);
			}
			else {
				// popVarFrame copies this frame's null return_value down into the caller's frame.
				push(null);
				popVarFrame();
			}
		}
	}

	/**
	 * A public type is searched directly; for a non-public one the search recurses depth first
	 * into its interfaces, and the first match found is returned, or null.
	 */
	public Method get_method_on_interface(Class c, String methname, Class[] argcls) {
		Method m = null;
		Class[] interfaces;

		if (Modifier.isPublic(c.getModifiers())) {
			return get_method(c, methname, argcls);
		}

		interfaces = c.getInterfaces();
		for (int j = 0; j < interfaces.length; j++) {
			if ((m = get_method_on_interface(interfaces[j], methname, argcls)) != null)
				break;
		}

		return m;
	}

    // Reconstruct an object reference from a string
   	public static Object[] resolveObject (String varname) throws InterpException {
   		Vector tokens = new Vector(10);
   		String token = null;
   		int start, tokindex;
   		Object symbol = null;
   		Class cls = null;

   		start = 0;
   		tokindex = 0;

   		// Tokenize...
   		while ((start = varname.indexOf('.', tokindex)) != -1) {
   			token = varname.substring(tokindex, start);
   			tokens.addElement(token);
   			tokindex = start + 1;
   		}

   		// The text after the last dot is always added, so a name with no dot yields one token and
   		// size is at least 1.
   		tokens.addElement(varname.substring(tokindex));

		int size = tokens.size();

		// Save the first token to see if it is a symbol
		token = (String) tokens.elementAt(0);

		int i = 1;

      if((symbol = vf_top.getSymbol(token)) != null) {
			cls = symbol.getClass();

            // Check to see if the object is an activeX control...If it is, call it's
            // get method to resolve the data item

          	if((System.getProperty("os.name")).indexOf("Windows") != -1 && cls.getName().equals("com.valralia.api.MotActiveX")) {
                Object retval = null;
              	Method m;
              	Class cls_type[] = new Class[1];

              	try {
          			cls_type[0] = Class.forName("java.lang.String");

          			m = cls.getDeclaredMethod("get", cls_type);

          			Object field = symbol;

          			 for(i = 1; i < tokens.size(); i++) {
                    	Object args[] = new Object[1];
                    	args[0] = (String) tokens.elementAt(i);
                       retval = null;

                    	retval = m.invoke(field, args[0]);
                        field = retval;

                        if(field == null)
                              throw new InterpException("unknown field: " + (String) tokens.elementAt(i));
                    }

       			Object[] retobj = new Object[2];
        		retobj[0] = null;
                retobj[1] = field;
   					return retobj;
                }
                catch(Exception ex) {
                	throw new InterpException("unknown field: " + (String) tokens.elementAt(tokens.size() - 1));
                }
            }
		} else {
			// chkClass also tries each imported package as a prefix, so an imported short class
			// name resolves here too.
			cls = chkClass(token);

			while ((cls == null) && (i < size)) {
				token = token + "." + (String) tokens.elementAt(i);
				cls = chkClass(token);
                i++;
			}
		}

		if (cls == null) {
			throw new InterpException("unknown class: " + varname);
		}


		for ( ; i < size; i++) {
			Field fld;
			String fieldname = (String) tokens.elementAt(i);

			try {
				fld = cls.getField(fieldname);
			}
			catch (NoSuchFieldException e) {
				// Fields of arrays are not accessible by reflection, special
				// case implemented here for 'length' field...
				if (cls.isArray() && fieldname.equals("length")) {
					// The loop ends here and the array class stays in cls, so any tokens after
					// "length" are ignored.
					symbol = new Integer(java.lang.reflect.Array.getLength(symbol));
					break;
				}

				throw new InterpException("unknown field: " + fieldname);
			}

			try {
				symbol = fld.get(symbol);
			}
			catch (IllegalAccessException e) {
				throw new InterpException("cannot access field: " + fieldname);
			}

			// Each step continues from the runtime class of the value just read, not from the
			// field's declared type, so a null field value here throws NullPointerException before
			// the next token.
			cls = symbol.getClass();
		}

		Object[] retobj = new Object[2];
		retobj[0] = cls;
		retobj[1] = symbol;
		return retobj;
	}

	/**
	 * Written into the current frame; popVarFrame carries it down into the caller's frame when the
	 * frame is popped.
	 */
	public static void set_return_value(Object value) {
		vf_top.return_value = value;
	}

	public void jjtOpen() {
	}

	public Node jjtGetParent() {
	    return parent;
	}

	public int jjtGetNumChildren() {
		return children == null ? 0 : children.length;
	}

	/**
	 * A null o passes the cast and comes back as null; only a value of another type raises the
	 * InterpException.
	 */
	public static Integer cast_int (Object o) throws InterpException {
		try {
			return (Integer) o;
	   	} catch (ClassCastException e) {
			throw new InterpException("Expected Integer.  Got \"" +
				o.getClass() + "\""); }
	}

	public boolean foundBreak() {
		return vf_top.had_break;
	}

	public boolean foundContinue() {
		return vf_top.had_continue;
	}

	/**
	 * Lookup goes through vf_top only; whatever getSymbol does with outer frames decides how far
	 * the search reaches.
	 */
	public static Object getVariable(Object varObject) throws InterpException {
      Object retval = vf_top.getSymbol(varObject);

		return retval;
	}

	/**
	 * Plain names go straight to the current frame. Dotted names are walked like resolveObject,
	 * keeping in field the object that owns the last member: for "obj.a.b", i = 1 reads obj.a, i =
	 * 2 reads obj.a.b with field = obj.a, and fld.set then assigns b on obj.a.
	 */
	public static void setVariable(Ident var, Object value) throws InterpException {
		String varname = var.name;

      // Is this variable a simple name with no dots?  If so just set the value and return
   	if (varname.indexOf('.') == -1) {
           vf_top.setSymbol(var, value);
           return;
       }

	   Vector tokens = new Vector(10);
	   String token = null;
	   int start, tokindex;
	   Object symbol = null;
	   Class cls = null;

	   start = 0;
	   tokindex = 0;

	   // Tokenize...
	   while ((start = varname.indexOf('.', tokindex)) != -1) {
		   token = varname.substring(tokindex, start);
		   tokens.addElement(token);
		   tokindex = start + 1;
	   }

	   tokens.addElement(varname.substring(tokindex));

	   int size = tokens.size();

	   // Save the first token to see if it is a symbol
	   token = (String) tokens.elementAt(0);

	   int i = 1;

      if((symbol = vf_top.getSymbol(token)) != null) {
		   cls = symbol.getClass();

           // Check to see if the object is an activeX control...If it is, call it's
           // get/set method to reference it's field

		   if((System.getProperty("os.name")).indexOf("Windows") != -1 && cls.getName().equals("com.valralia.api.MotActiveX")) {
         	  Method m;
         	  Class cls_type[] = new Class[1];

	   		 try {
         		 cls_type[0] = Class.forName("java.lang.String");

         		 m = cls.getDeclaredMethod("get", cls_type);

         		 Object field = symbol;

         		 // Stops one token short, so field ends up as the object that owns the last name,
         		 // which is then assigned through set(String, Object).
         		 for(i = 1; i < tokens.size() - 1; i++) {
               	Object args[] = new Object[1];
               	args[0] = (String) tokens.elementAt(i);
                  Object retval = null;

               	retval = m.invoke(field, args[0]);
                   field = retval;

                   if(field == null)
                         throw new InterpException("unknown field: " + (String) tokens.elementAt(i));
               }

               // Get the setting method of the activex control
               cls_type = new Class[2];
           	   cls_type[0] = Class.forName("java.lang.String");
               cls_type[1] = Class.forName("java.lang.Object");

               Object args[] = new Object[2];

               // Now get the last field
               args[0] = (String) tokens.elementAt(tokens.size() - 1);
               args[1] = value;

               // Set the field to the value
           	   Method set_method = cls.getDeclaredMethod("set", cls_type);
               Object retval = null;

           	   set_method.invoke(field, args);

         		 return;
	   		 }
	   		 catch(Exception ex) {
         		 throw new InterpException("unknown field: " + (String) tokens.elementAt(tokens.size() - 1));
	   		 }
      	 }
	   }

       else {
         cls = chkClass(token);

         while ((cls == null) && (i < size)) {
           token = token + "." + (String) tokens.elementAt(i);
           cls = chkClass(token);
             i++;
         }
      }

	   if (cls == null) {
			throw new InterpException("unknown class: " + var);
	   }

		Object field = null;
		Field fld = null;

	   for ( ; i < size; i++) {
			// field trails symbol by one step, so after the loop it holds the object whose field
			// fld is set.
			field = symbol;
			String fieldname = (String) tokens.elementAt(i);

			try {
				fld = cls.getField(fieldname);
			}
			catch (NoSuchFieldException e) {
				throw new InterpException("unknown field: " + fieldname);
			}

			try {
				symbol = fld.get(field);
			}
			catch (IllegalAccessException e) {
				throw new InterpException("cannot access field: " + fieldname);
			}

			// The last field's current value may be null; its class is not needed
			if (i < size - 1)
				cls = symbol.getClass();
		}

	   try {
			fld.set(field, value);
		}
		catch (IllegalAccessException e) {
			throw new InterpException("cannot set field (may be private or protected): " + varname);
		}
	}

	// Determine whether or not ancestor of current class is a MapAPI
	boolean checkHierarchy(Class child) {
		// Walks the superclasses only, returning true as soon as one is named
		// com.valralia.api.MapApi, and false once getSuperclass returns null.
		Class parent = child;

		while ((parent = parent.getSuperclass()) != null) {
			if (!parent.equals("java.lang.Object")) {
               if (JS.is_debug)
          	      JS.println("class is " + parent.getName());

				if (parent.getName().equals("com.valralia.api.MapApi"))
					return true;
			}
		}

		return false;
	}

	/**
	 * Saves the current variable frame and stack top so popTryFrame can return to the state at the
	 * try's entry.
	 */
	protected static void pushTryFrame () {
		TryFrame tf = new TryFrame();
		tf.tf_next = tf_top;
		tf_top = tf;

		tf.var_frame = vf_top;
		tf.stack_top = top;
	}

	protected static void popTryFrame () {
		ASSERT(tf_top != null);

		// Restoring vf_top drops every variable frame pushed since the try began, and resetting
		// top discards stack values left by the interrupted code.
		vf_top = tf_top.var_frame;
		top = tf_top.stack_top;
		tf_top = tf_top.tf_next;
	}

   	/**
   	 * Climbs to the first public superclass (Object is public, so the climb always ends), looks
   	 * there first, then searches only the direct interfaces of c through get_method_on_interface.
   	 */
   	public Method get_public_derived_method(Class c, String methname, Class[] argcls) {
   		Method m = null;
   		Class cls_super = c;
   		Class[] interfaces;

   		while (!Modifier.isPublic(cls_super.getModifiers()))
   			cls_super = cls_super.getSuperclass();

   		if ((m = get_method(cls_super, methname, argcls)) != null)
   			return m;

   		interfaces = c.getInterfaces();
   		for (int j = 0; j < interfaces.length; j++) {
   			if ((m = get_method_on_interface(interfaces[j], methname, argcls)) != null)
   				break;
   		}

   		return m;
   	}

    public static Boolean cast_bool (Object o) throws InterpException {
		try {
	  		return (Boolean) o;
		} catch (ClassCastException e) {
	 		throw new InterpException("Expected Boolean.  Got \"" +
			o.getClass() + "\""); }
    }

	/**
	 * Throws an Error rather than InterpException, so a failed assertion passes through catch
	 * blocks that only handle InterpException.
	 */
	public static void ASSERT(boolean b) {
		if (!b)
			throw new Error("Assertion failed");
	}

	/**
	 * In debug mode, first checks whether to stop for a breakpoint or a stepping mode, then counts
	 * the first visit of each node toward progress.
	 */
	public void visit() {
      if (JS.debug_mode) {
            if(JS.dbg != null) {

                // Skip a line that the debugger has already checked
                if(lastlinedebugged != line_num) {
    				// Recorded before any check, so other nodes on the same line do not stop the
    				// debugger a second time.
    				lastlinedebugged = line_num;
                    // Stepping stops only while the current level is at most steplevel; step-out
                    // needs the level to be strictly below steplevel, and step-into stops at every
                    // new line.
                    if (JS.dbg.checkbreakpoint(line_num) ||
                        (JS.dbg.stepMode && (JS.dbg.steplevel >= JS.dbg.currentLevel())) ||
                        JS.dbg.stepIntoMode ||
                        (JS.dbg.stepOutMode && (JS.dbg.steplevel > JS.dbg.currentLevel()))) {
                       if (JS.is_debug)
                    	   System.out.println("breaking at line " + line_num);

    					JS.dbg.bpstop(line_num, this);
                    }
                }
            }
        }

		if (!visited) {
			if (JS.visit_total > 0) {
				visited = true;
				JS.visit_count++;

				// Calculate percent of visits
				int pctdone = (JS.visit_count * 100) / JS.visit_total;

				if ((pctdone > percent_complete) && (pctdone < 99) &&
					(JS.last_pctdone < 99)) {

					// Keeps the reported value rising: with last_pctdone 40, percent_complete 30
					// and pctdone 35, last_pctdone becomes 41 and 41 is reported.
					if (pctdone < JS.last_pctdone) {
						JS.last_pctdone++;
						pctdone = JS.last_pctdone;
					} else
						JS.last_pctdone = pctdone;

                	if(System.getProperty("java.vendor").startsWith("Microsoft"))
   						mdl_sendProgressMsg(pctdone);
                    else {
   						System.out.print('\36');
						System.out.println("150: " + pctdone);
 				    }	
   					// Reports are limited to values below 99, so this never goes above 98.
   					percent_complete = pctdone;
				}
			}
		}
	}

	public static Number cast_num (Object o) throws InterpException {
		try {
	  		return (Number) o;
		} catch (ClassCastException e) {
	 		throw new InterpException("Expected Number.  Got \"" +
			o.getClass() + "\""); }
	}

	/**
	 * Clears both flags so the next loop iteration or statement does not see a break or continue
	 * left from earlier.
	 */
	public void clearBreak() {
		vf_top.had_break = false;
		vf_top.had_continue = false;
	}

	public static void declareVariable(Object symbol, Object initvalue) throws InterpException {
        vf_top.declareSymbol(symbol, initvalue);
	}

	/**
	 * Slots above top are not cleared after popping, so popped objects stay referenced until they
	 * are overwritten.
	 */
	protected static Object pop() {
		ASSERT(top >= 0);
		return stack[top--];
	}

	protected static Object pop(String dbg_str) {
		ASSERT(top >= 0);
		return stack[top--];
	}

   /**
    * Wrapper types map to primitive classes so getMethod can match methods with primitive
    * parameters, and Integer 7 gives int.class. Null and NullConstant entries give a null class
    * and are set to null in argv itself, which changes the caller's array. Other types, such as
    * Float or Short, keep their wrapper class.
    */
   public static Class[] argv_to_classes(Object[] argv) {
      Class[] cls = new Class[argv.length];
      for(int i = 0; i < argv.length; i++) {
         if(argv[i] == null || argv[i] instanceof NullConstant) {
				cls[i] = null;
                argv[i] = null;
         }
         else if (argv[i] instanceof Integer) { // map wrapper objects to primitive types
            cls[i] = int.class;
         }
         else if (argv[i] instanceof Long) {
				cls[i] = long.class;
         }
         else if (argv[i] instanceof Boolean) {
				cls[i] = boolean.class;
         }
         else if (argv[i] instanceof Double) {
				cls[i] = double.class;
         }
         else if (argv[i] instanceof Character) {
         	cls[i] = char.class;
         }
         else if (argv[i] instanceof Byte) {
            cls[i] = byte.class;
         }
         else {
            cls[i] = argv[i].getClass();
         }
      }

      return cls;
   }

	public void setContinue() {
		vf_top.had_continue = true;
	}

  public String toString() {
  	return JSParserTreeConstants.jjtNodeName[id];
  }

  public void jjtSetParent(Node n) {
    parent = n;
  }

  public SimpleNode(int i) {
      id = i;
  }

  public SimpleNode(JSParser p, int i) {
      this(i);
      parser = p;
  }

  public String toString(String prefix) {
  	return prefix + toString();
  }

	void printwhere() {
		vf_top.printwhere();
  }

	/**
	 * Grows children to exactly i + 1 slots, copying the old entries: adding index 2 to a node
	 * with no children gives a three-slot array with slots 0 and 1 null until filled.
	 */
	public void jjtAddChild(Node n, int i) {
	    if (children == null) {
		children = new Node[i + 1];
	    } else if (i >= children.length) {
		Node c[] = new Node[i + 1];
		System.arraycopy(children, 0, c, 0, children.length);
		children = c;
	    }
	    children[i] = n;
	}

	public Node jjtGetChild(int i) {
	    return children[i];
	}

	public boolean foundReturn() {
		return vf_top.had_return;
	}

  /**
   * Tries an exact getMethod first. Otherwise it scans the public methods by name and takes the
   * first with the same parameter count whose types accept each argument by assignability or
   * primitive widening, in the order getMethods returns them. A null argument class matches any
   * parameter type. Returns null when nothing matches.
   */
  public Method get_method(Class c, String methname, Class[] argcls) {
    Method m = null;
    try {
      m = c.getMethod(methname, argcls);
    } catch (NoSuchMethodException e) {
      // couldn't find the method
      Method[] methods = c.getMethods();
      // Both names are interned so == can compare them by content.
      methname = methname.intern();
      for (int i = 0;  i < methods.length; i++) {
         String chk_methname = methods[i].getName();
        if ((chk_methname = chk_methname.intern()) == methname) {
          Class[] mcls =  methods[i].getParameterTypes();
          boolean right_method = mcls.length == argcls.length;
          for (int j = 0; j < mcls.length && right_method; j++)
            right_method =  (((argcls[j] == null && mcls[j] instanceof Object)) ||
            mcls[j].isAssignableFrom(argcls[j]) || (argcls[j] == char.class && mcls[j] == char.class) ||
            canWidePrimConv(mcls[j], argcls[j]));

          if (right_method) {
             m = methods[i];
             break;
          }
        }
      }
    }

    return m;
  }

	protected static void push(Object o) {
		stack[++top] = o;
	}

	public void jjtClose() {
	}

	protected static void push(String dbg_str, Object o) {
		stack[++top] = o;
	}

	/**
	 * Prints from the top of the stack down to slot 0.
	 */
	public void DumpStack(String dbg_str) {
		System.out.print(dbg_str + ": top=" + top + "  [");
		for(int i = top; i >= 0; --i) {
			System.out.print(stack[i] + ", ");
		}
		System.out.println("]");
	}

    // Native progress notification
    static native void mdl_sendProgressMsg(int arg);

   /**
    * "Array" always maps to the interpreter's own Array class. Other names are tried as given,
    * then prefixed with each entry of JS.importedPackages in enumeration order, and the first that
    * loads wins; otherwise null.
    */
   public static Class chkClass(String clsname) {
   	Class cls;

   	if (clsname.equals("Array")) {
		return (_chkClass("com.valralia.JSInterp.Array"));
   	}
   	else if ((cls = (_chkClass(clsname))) != null)
   		return cls;
   	else {
   		Enumeration Packages = JS.importedPackages.elements();
   		Object pkg;

   		while (Packages.hasMoreElements()) {
   			pkg = Packages.nextElement();
   			if ((cls = (_chkClass(pkg + "." + clsname))) != null)
   				return cls;
   		}
   	}

		return null;
	}

	/**
	 * Loads through JS.jscl; a missing class gives null instead of an exception, so callers can
	 * try other names.
	 */
	static Class _chkClass(String clsname) {
		try {
			return (JS.jscl.loadClass(clsname));
		}
		catch (ClassNotFoundException e) { }

		return null;
	}

	public void dump(String prefix) {
		System.out.println(toString(prefix) + " " +
		(children != null ? children.length : 0));

		if (children != null) {
			for (int i = 0; i < children.length; ++i) {
	  			SimpleNode n = (SimpleNode)children[i];
	  			if (n != null) {
	    			n.dump(prefix + " ");
	  			}
			}
		}
	}

	/**
	 * Only an Ident is resolved; any other value, including null, is returned as it is.
	 */
	public static Object valueOf(Object var) throws InterpException {
		// Resolve symbol for variable
		if (var instanceof Ident)
			var = getVariable(var);

		return var;
	}

	/**
	 * clone copies fields shallowly, so the children array is replaced and each non-null child is
	 * duplicated in turn, giving a separate copy of the whole subtree.
	 */
	public SimpleNode dup() {
	    try {
	    	SimpleNode sn = (SimpleNode) clone();

       	if (children != null) {
       		// Give the copy its own children array so the original keeps its subtree
       		sn.children = (Node[]) children.clone();
       		for (int i = 0; i < children.length; i++) {
       			SimpleNode child = (SimpleNode)children[i];
       			if (child != null) {
       				sn.children[i] = child.dup();
       			}
       		}

       	}

       	return sn;

       } catch (CloneNotSupportedException e) {
        // SimpleNode implements Cloneable, so clone is not expected to throw here.
        throw new Error("" + e);
       }
	}

	public static Node jjtCreate(JSParser p, int i) {
    	return new SimpleNode(p, i);
	}

	public void setBreak() {
		vf_top.had_break = true;
	}

	public void setReturn() {
		vf_top.had_return = true;
	}

	/**
	 * The global frame is never popped, as ASSERT requires a frame below. The return value is
	 * copied down before unlinking so callFunction and nested evals can still read it from the
	 * caller's frame.
	 */
	public void popVarFrame() {
		ASSERT(vf_top.vf_next != null);
		vf_top.vf_next.return_value = vf_top.return_value;
		vf_top = vf_top.vf_next;
	}
}
