/*
 * Holds a method identity as a class name, a method name and a comma-joined parameter list, with
 * the return type always null. It is built from reflection Class objects, from strings, or by
 * parsing text. toString renders it as "cls.name(params)", and equality compares all three parts.
 */
package com.valralia.api;

public class MethodSig
{
    String	className;
    String	methodName;
    String	returnType;
    String	params;

    public MethodSig(Class cls, String methodName, Class[] args)
    {
	// ignoring returnType for now
	if( cls != null )
	    className = cls.getName();
	else
	    className = null;
	this.methodName = methodName;
	this.returnType = null;

	// Parameter types are joined with commas and no spaces, e.g. {int, String.class} gives
	// "int,java.lang.String". Null or empty args give "".
	StringBuffer sb = new StringBuffer();
	if( args != null ) {
	    for( int i=0; i<args.length; i++){
		if( i > 0 ) sb.append(",");
		sb.append(mapPrimitiveType(args[i]));
	    }
	}
	this.params = sb.toString();
    }

    public MethodSig(String cls, String methodName, String params)
    {
	className = cls;
	this.methodName = methodName;
	returnType = null;
	this.params = params;
    }

    /**
     * Example: "a.b.C.m(int)" gives pOpen 7 and pClose 11, so params is "int", meth is "a.b.C.m",
     * and the last dot at 5 splits it into class "a.b.C" and name "m". If ')' is missing, params
     * stays null.
     */
    static MethodSig parse(String sig)
    {
	int pOpen = sig.lastIndexOf('(');
	int pClose = sig.lastIndexOf(')');

	String params = null;

	if( pOpen > 0 ){
	    if( pClose > 0 && pClose > pOpen )
		params = sig.substring(pOpen+1, pClose);
	}else{
	    // note, this is possible if user just passes a class name for depricated item
	    return new MethodSig((String)null, null, (String)null);
	}

	String meth = sig.substring(0, pOpen);

	int pDot = meth.lastIndexOf('.');

	String cls = null;
	String name = null;

	if( pDot > 0 && pDot < pOpen ){
	    cls = meth.substring(0, pDot);
	    name = meth.substring(pDot+1);
	}else{
	    name = meth;
	}

	return new MethodSig(cls, name, params);
    }

    public boolean match(String sig)
    {
	MethodSig m = parse(sig);
	return this.equals(m);
    }

    private boolean cmp(String a, String b)
    {
	if( a == null && b == null )
	    return true;
	
	if( a == null || b == null )
	    return false;
	else if( a.equals(b))
	    return true;

	return false;
    }

    /**
     * This overloads rather than overrides Object.equals, so collections do not use it. A null
     * method name never matches, so a signature parsed from a bare class name matches nothing.
     */
    boolean equals(MethodSig o)
    {
	if( methodName == null || o.methodName == null )
	    return false;

	if( cmp(className, o.className) && cmp(methodName, o.methodName) &&
	    cmp(params, o.params))
	    return true;

	return false;
    }

    public String toString()
    {
	StringBuffer sb = new StringBuffer();
	// The class prefix is left out when className is null, and null params render as "()".
	if( className != null ){
	    sb.append(className);
	    sb.append(".");
	}
	sb.append(methodName);
	sb.append("(");
	if( params != null )
	    sb.append(params);
	sb.append(")");
	return sb.toString();
    }

    private String mapPrimitiveType(Class cls)
    {
	if( cls == null )
	    return "";
	else if( !cls.isPrimitive() )
	    return cls.getName();
	else {
	    if( cls.equals(Boolean.TYPE) )
		return "boolean";
	    else if( cls.equals(Character.TYPE) )
		return "char";
	    else if( cls.equals(Byte.TYPE) )
		return "byte";
	    else if( cls.equals(Short.TYPE) )
		return "short";
	    else if( cls.equals(Integer.TYPE) )
		return "int";
	    else if( cls.equals(Long.TYPE) )
		return "long";
	    else if( cls.equals(Float.TYPE) )
		return "float";
	    else if( cls.equals(Double.TYPE) )
		return "double";
	    else if( cls.equals(Void.TYPE) )
		return "void";
	    // should never get here
	    return cls.getName();
	}
    }

}
