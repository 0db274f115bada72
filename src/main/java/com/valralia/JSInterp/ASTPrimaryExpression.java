package com.valralia.JSInterp;

public class ASTPrimaryExpression extends SimpleNode {
    ASTPrimaryExpression(int i) { super(i); }
    ASTPrimaryExpression(JSParser p, int i) { super(p, i); }

    public void interpret() throws InterpException {
	visit();
	current_line = line_num;
	ASSERT(jjtGetNumChildren() >= 1);
	jjtGetChild(0).interpret();
	if (jjtGetNumChildren() == 1) { // no further evaluation needed
	    return;
	}

	Object prefix = pop("prefix");
	
	int child_size = jjtGetNumChildren();
	for (int i = 1; i < child_size; i++) {
	    // arguments pushed by a child lie above this stack position
	    int stackTop = top;
	    jjtGetChild(i).interpret();
	    if (jjtGetChild(i) instanceof ASTArrayAccess) {
		//////////
		// i[i] - array access
		// 
		//////////
		Ident id = Ident.castTo(prefix);
		int off = cast_num(valueOf(pop("arrayAccess " + i))).intValue();
		id.setIndex(off);
	    } else if (jjtGetChild(i) instanceof ASTFieldAccess) {
		//////////
		// i.i - field access and (i.i)() - method call
		// 
		//////////
		Ident id = Ident.castTo(pop("fieldAccess " + i));

		Class clazz;
		if (prefix instanceof Ident && !((Ident)prefix).has_index) {
		    // An identifier prefix is resolved into a class and an instance; any other prefix
		    // (an array element by its value) uses its own runtime class.
		    ClassInst resolved = resolveObject(((Ident)prefix).name);
		    clazz = resolved.clazz;
		    prefix = resolved.instance;
		} else {
		    prefix = valueOf(prefix);
		    clazz = prefix.getClass();
		}

		if (i + 1 < child_size && jjtGetChild(i + 1) instanceof ASTArguments) {
		    //////////
		    // method call object
		    // 
		    //////////
		    jjtGetChild(i + 1).interpret();
		    Object[] args = new Object[top - stackTop];
		    // Fills the argument array from the end, since the last argument sits on top of the
		    // stack.
		    for (int j = args.length - 1; j >= 0; j--) {
			args[j] = valueOf(pop("method arg " + j));
		    }
		    prefix = call_method_name(clazz, prefix, id.name, args);
		    // Skips the arguments child, which has already been used for this call.
		    i++;
		} else {
		    // field read: the field's value (an array's length) becomes the prefix
		    try {
			prefix = (clazz.isArray() && id.name.equals("length"))
			    ? new Integer(java.lang.reflect.Array.getLength(prefix)) : clazz.getField(id.name).get(prefix);
		    } catch (Exception e) {
			throw new InterpException("cannot read field " + id.name + ": " + e);
		    }
		}
	    } else if (jjtGetChild(i) instanceof ASTArguments) {
		//////////
		// i() - function call
		// 
		//////////
		Ident id = Ident.castTo(prefix);
		Object[] args = new Object[top - stackTop];
		for (int j = args.length - 1; j >= 0; j--) {
		    args[j] = valueOf(pop("function arg " + j));
		}
		callFunction(id.name, args);
		// A function may leave no value on the stack; in that case the prefix stays as the
		// function identifier.
		if (top >= 0) {
		    prefix = pop();
		}
	    }
	}
	push(prefix);
    }
    public static Node jjtCreate(JSParser p, int id) { return new ASTPrimaryExpression(p, id); }
}
