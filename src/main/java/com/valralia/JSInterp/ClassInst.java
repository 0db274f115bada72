package com.valralia.JSInterp;

/**
 * A resolved dotted name: the class and the instance it names. A null instance is a static class
 * reference; a null class is a native scripting object reached through call(String, Object[]).
 */
public class ClassInst
{
  Class clazz;
  Object instance;

  /**
   * Package-private, so only classes in this package build these.
   */
  ClassInst(Class clazz, Object instance)
  {
    this.clazz = clazz;
    this.instance = instance;
  }
}
