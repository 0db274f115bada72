import com.valralia.JSInterp.RunClass;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// File for java loading directives.
//
public class loader_glue implements RunClass {

    // Instantiates the named Runnable class and runs it.
    //
    public void start(String class_name)
      throws ClassNotFoundException,
	     InstantiationException,
	     NoSuchMethodException,
	     IllegalAccessException,
	     InvocationTargetException
    {
	Class cl;
	Runnable runner;

	// The class must be on the loader's path and have a public no-argument constructor, or
	// reflection throws before run() is reached.
	cl = Class.forName(class_name);
	runner = (Runnable) cl.getConstructor( (Class[]) null).
	                           newInstance( (Object[]) null);
	runner.run();
    }

    // Returns the methods a class of this loader declares: JDK 11 and later give them to a
    // caller from another loader only with a permission the security manager does not grant.
    //
    public static Method[] declared_methods(Class cl)
    {
	return cl.getDeclaredMethods();
    }

} // class
