/*
 * Evaluates a constructor call. The first child names a Java class, the remaining children supply
 * arguments, and a matching public constructor is found by reflection and invoked, with the new
 * instance pushed as the expression's value.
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

  public void interpret() throws InterpException {
    visit();
    current_line = line_num;

    jjtGetChild(0).interpret();
    Ident id = Ident.castTo(pop("constructor Class name"));
    Class clazz = chkClass(id.name);
    if (clazz == null) {
      throw new InterpException("unknown class name: " + id.name);
    }

    int kids = jjtGetNumChildren();
    Object[] argArray = new Object[kids-1];
    for (int i = 1; i < kids; ++i) {
      jjtGetChild(i).interpret();
      argArray[i-1] = valueOf(pop("constructor arg " + (i-1)));
    }

    Class[] params = argv_to_classes(argArray);

    Constructor constructor = get_constructor(clazz, params);
    if (constructor == null) {
      String msg = "";
      for (int i = 0; i < params.length; ++i) {
	msg += params[i] + ",";
      }
      // The message lists each argument class followed by a comma; for example, one String
      // argument gives (class java.lang.String,).
      throw new InterpException("no constructor matching: "+clazz+"("+msg+")");
    }
    try {
      Object o = constructor.newInstance(argArray);
      push("new instance ", o);
    } catch (InvocationTargetException e) {
      Throwable except = e.getTargetException();
      // Exceptions thrown inside the constructor are rethrown as JavaException, while other
      // throwables such as errors become an InterpException carrying their text.
      if (except instanceof Exception) {
	throw new JavaException((Exception)except);
      } else {
	throw new InterpException("method error: "+except.toString());
      }
    } catch (Exception e) {
      throw new InterpException("constructor exception: "+e.toString());
    }
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTAllocExpr(p, id);
  }

  /**
   * Returns the first public constructor whose parameter count matches and whose every parameter
   * accepts its argument: a null argument class matches any parameter, otherwise assignment
   * compatibility or canWidePrimConv must hold. The first match in getConstructors order wins
   * rather than the most specific one, and null is returned if none matches.
   */
  public Constructor get_constructor(Class target, Class[] params) {
    Constructor best = null;
    Constructor[] c = target.getConstructors();
    for (int i = 0; i < c.length; ++i) {
      Class[] c_params = c[i].getParameterTypes();
      if (c_params.length != params.length)
	continue;
      int j = 0;
      for ( ; j < c_params.length; ++j) {
	if (((params[j] == null) && (c_params[j] instanceof Object)) ||
	    (c_params[j].isAssignableFrom(params[j])) ||
	    canWidePrimConv(c_params[j], params[j])) {
	  continue;
	} else {
	  break;
	}
      }
      if (j == c_params.length) {
	best = c[i];
	break;
      }
    }
    return best;
  }
}
