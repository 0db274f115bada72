package com.valralia.JSInterp;

/**
 * Provides the interface that must be satisfied by all security checkers.
 * Describes the kinds of checks that the Interpreter needs to make.
 *
 */


public interface MotSecInterface
{
  /**
   * Each check answers one broad permission question for the interpreter; a false return is the
   * refusal, and no method here throws.
   */
  public boolean checkNativeAccess();  // Global access to the JDirect syste
  public boolean checkClassAccess();   // Access to external full packaged classes

  public boolean checkGlobalExec();  // Global rights to exec a command line
  /**
   * Unlike the global checks, this one is asked about a single command string instead of a blanket
   * right.
   */
  public boolean checkSearch(String _cmd);  // Rights to have access to a particular commnad line
  public boolean checkGlobalDelete();  // Global rights to delete a file. Paths will be restricted
  public boolean checkGlobalRead();  // Global rights to read a file. Paths will be restricted
  public boolean checkRegGlobalWrite();  // Global rights to write to the registry
  public boolean checkRegGlobalDelete();  // Global rights to delete a registry key. Paths will be restricted
  public boolean checkRegGlobalRead();  // Global rights to read the registry
  public boolean checkGUIAccess();   // Global rights to access the AWT/SWING
  public boolean checkDialogAccess();   // Global rights to pop up dialogs
  public boolean checkGlobalWrite();  // Global rights to write to disk. Paths will be restricted
  public boolean checkActiveXScripting();
  public boolean checkNetAccess();   // Global access to the network
  /**
   * Takes one path at a time, so callers must ask about each path they touch.
   */
  public boolean isExcluded(String path);  // The path is NOT excluded

  /**
   * Produces a report of the checker's state; the return type gives no value back.
   */
  public void dump();

}
