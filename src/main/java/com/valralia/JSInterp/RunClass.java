package com.valralia.JSInterp;

import java.lang.reflect.InvocationTargetException;

/**
 * Implemented by loader_glue: starts the named Runnable class from inside the map class loader.
 */
public interface RunClass
{
  /**
   * The checked exceptions are those of loading a class by name and invoking its constructor and
   * methods reflectively.
   */
  void start(String class_name)
    throws ClassNotFoundException, InstantiationException, NoSuchMethodException,
           IllegalAccessException, InvocationTargetException;
}
