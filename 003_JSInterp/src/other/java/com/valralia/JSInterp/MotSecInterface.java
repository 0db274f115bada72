package com.valralia.JSInterp;

/**
 * Security hooks asked by the interpreter before privileged actions.
 */
public interface MotSecInterface {

    // remember, all these functions CONTINUE if they return true
    // and BLOCK if they return false. This way the secure default
    // is violated loudly and proudly

    // generic hook for executing stuff
    public boolean checkGlobalExec();

    // find FileName or DirectoryName
    public boolean checkSearch(String name);

    // called by the parser to let it know where to look for glue classes
    // if it says no, then checkNativeAccess and checkNonSystemClass 
    // had better say yes
    public boolean checkClassAccess();

    // Files
    public boolean checkGlobalDelete();
    public boolean checkGlobalRead();
    public boolean checkGlobalWrite();
    // includes read, write, execute file
    public boolean checkNativeAccess();

    // Registry
    public boolean checkRegGlobalWrite();
    public boolean checkRegGlobalDelete();
    public boolean checkRegGlobalRead();

    // GUI + Clipboard Access
    public boolean checkGUIAccess();

    // dialog boxes - a big special case of GUI
    public boolean checkDialogAccess();

    // what files you may access
    public boolean isExcluded(String name);


    // this includes creating the component and invoking methods
    public boolean checkActiveXScripting();


    public boolean checkNetAccess();

}
