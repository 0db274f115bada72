/*
 * Evaluates an object-creation expression by reflection. Child 0 yields a class name, and each
 * later child yields one constructor argument. interpret turns the argument values into classes
 * and asks get_constructor for a public constructor that accepts them. It then pushes the new
 * instance on the value stack, or throws InterpException or JavaException.
 */
package com.valralia.JSInterp;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class ASTAllocExpr extends SimpleNode {
  ASTAllocExpr(int id) {
    super(id);
  }

  ASTAllocExpr(JSParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTAllocExpr(p, id);
  }

  /**
   * Returns the first constructor, in the order getConstructors gives them, whose parameter count
   * equals argv.length and whose every parameter accepts the matching argument class; returns null
   * if none does.
   */
  public Constructor get_constructor(Class c, Class[] argv) {
    Constructor constrvec[] = c.getConstructors();
    Constructor retc = null;

    for (int i = 0 ; i < constrvec.length ; i++) {
      Class[] parms = constrvec[i].getParameterTypes();
      if (parms.length != argv.length)
	continue;
	int j;
	for (j = 0; j < parms.length; j++) {
	  // A null argument type is accepted for any parameter; otherwise the parameter must be
	  // assignable from it (or from its wrapper class) or reachable by a widening primitive conversion.
	  if ((argv[j] == null && parms[j] instanceof Object)
	      ||
	      parms[j].isAssignableFrom(argv[j])
	      ||
	      canWidePrimConv(parms[j], argv[j])
	      ||
	      (argv[j].isPrimitive() && parms[j].isAssignableFrom(java.lang.invoke.MethodType.methodType(argv[j]).wrap().returnType())))
	    continue;
	  break;
	}
	// j reaches parms.length only when no parameter caused a break.
	if (j == parms.length)
	  return constrvec[i];
    }
    return retc;
  }

  public void interpret() throws InterpException {
    visit();
    current_line = line_num;

    /* Evaluate the class name to look up. */
    jjtGetChild(0).interpret();
    // Child 0 has pushed an Ident whose name is the class to look up; chkClass gives null when the
    // name does not resolve.
    String name = Ident.castTo(pop("constructor Class name")).name;
    Class c = chkClass(name);
    if (c == null)
      throw(new InterpException("unknown class name: " + name));

    int nargs = jjtGetNumChildren();
    // Child 0 is the class name, so there are nargs-1 arguments; with none, only a zero-parameter
    // constructor can match.
    Object[] argv = new Object[nargs-1];
    for (int i = 1 ; i < nargs ; i++) {
      jjtGetChild(i).interpret();
      argv[i-1] = valueOf(pop("constructor arg " + (i-1)));
    }

    //Get all the types.
    Class[] clargv = argv_to_classes( argv );
    Constructor constr = get_constructor(c,clargv);
    if (constr==null) {
      String me = "";
      for (int i=0; i<clargv.length; i++) {
	me = me + clargv[i] + ",";
      }
      throw (new InterpException("no constructor matching: "+
				       c + "(" + me + ")"));
    } else {
      // Our constructor has been found!
      try {
	push("new instance ",constr.newInstance(argv) );
      } catch (InvocationTargetException e) {
	// An exception thrown inside the constructor is rethrown wrapped in JavaException; other
	// reflection failures fall to the generic catch below.
	Exception ex = (Exception) e.getTargetException();
	if (ex instanceof Exception) {
	  throw new JavaException(ex);
	} else {
	  throw (new InterpException("method error: "+ex.toString()));
	}
      } catch (Exception e) {
	throw (new InterpException("constructor exception: "+e.toString()));
      }
    }
  }
}
