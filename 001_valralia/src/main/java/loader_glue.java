import com.valralia.JSInterp.RunClass;

import java.lang.reflect.InvocationTargetException;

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

} // class
