/*
 * Holds one scope of interpreter variables and links to the enclosing scope through vf_next,
 * forming a chain that lookups walk from the innermost frame outward. A read returns the first
 * binding found for a name. A plain assignment updates the frame that already binds the name, or
 * else creates the binding in the outermost frame, while declareSymbol always binds in this frame.
 * Indexed names read and write elements of either the interpreter's Array type or a Java array. An
 * assigned null is stored as a NullConstant.
 */
package com.valralia.JSInterp;

import java.util.Enumeration;
import java.util.Hashtable;

public class VarFrame {
  protected String functionName = null;
  protected String callinfo = null;

  protected Hashtable symtab = new Hashtable();
  protected VarFrame vf_next;

  protected Object return_value;
  protected boolean had_break;
  protected boolean had_continue;
  protected boolean had_return;

  /**
   * Returns the nearest binding, so an inner frame's name hides the same name in outer frames;
   * null means no frame binds it.
   */
  Object getSymbol(String name) {
    
    for (VarFrame s = this; s != null; s = s.vf_next) {
      

      Object ret = null;
      if ((ret = s.symtab.get(name)) != null) { 
      	return ret;
      } 
    }
    return null;
  }

  /**
   * Names containing a dot are resolved through SimpleNode.resolveObject, preferring its second
   * result when that is non-null; other names use the frame chain. A missing value raises an error
   * instead of returning null.
   */
  Object getSymbol(Object oname)
    throws InterpException
  {
    if (!(oname instanceof Ident)) {
      throw new InterpException("expected variable name");
    }
    String name = ((Ident)oname).name;
    boolean hasidx = ((Ident)oname).has_index;
    int idx = ((Ident)oname).index;
    Object obj;

    if (name.indexOf(".") != -1) {
     Object[] resolved = SimpleNode.resolveObject(name);
     if (resolved[1] == null) {
       obj = resolved[0];
     } else {
       obj = resolved[1];
     }
    } else { 
    	 obj = this.getSymbol(name);
    }

    if (obj == null) {
      throw new InterpException("uninitialized variable: " + name);
    }

    if (hasidx) {
      /* the variable has an array index */
      try
      {
        // Index errors, such as an index out of range, surface as JavaException.
        if (obj instanceof Array)
          obj = ((Array)obj).get(idx);
        else
          obj = java.lang.reflect.Array.get(obj, idx);
      } catch (Exception e) {
        throw new JavaException(e);
      }
    }
    return obj;
  }

  void setSymbol(Object oname, Object val)
    throws InterpException
  {
    if (!(oname instanceof Ident)) {
      throw new InterpException("expected variable name");
    }

    String name = ((Ident)oname).name;
    boolean hasidx = ((Ident)oname).has_index;
    int idx = ((Ident)oname).index;

    VarFrame sn = null;
    VarFrame s;
    // Stops at the first frame that binds the name. sn trails one frame behind, so when no frame
    // has the name, sn is the outermost frame. With frames A, B and C and the name in none of
    // them, the new binding goes into C.
    for (s = this; s != null; ) {
	  if (s.symtab.get(name) != null) break; 
      sn = s; s = s.vf_next;
    }
    /* not found in any frame: make the variable in the outermost one */
    if (s == null) s = sn;

    if (hasidx) {
      /* set member */
      Object obj = s.symtab.get(name);

	
      // The element is set only in the object bound in the chosen frame. If no frame bound the
      // name, obj is null and the subscript error is raised.
      if (obj instanceof Array) {
        Array arr = (Array)obj;
        try
        {
 
          arr.set(idx, val);
        } catch (Exception e) {
          if (JS.is_debug)
             e.printStackTrace(System.out);
          throw new JavaException(e);
        }
      } else if (obj != null && obj.getClass().isArray()) {
        try {
          java.lang.reflect.Array.set(obj, idx, val);
        } catch (Exception e) {
          if (JS.is_debug) e.printStackTrace(System.out);
          throw new JavaException(e);
        }
      } else {
        throw new InterpException("subscript on non-array: Make sure array is created: " + name);
      } 
    } else if (val != null) {
      s.symtab.put(name, val);
    } else {
	  // Hashtable rejects null values, so a NullConstant marks a variable that was assigned null.
	  s.symtab.put(name, new NullConstant());
    }
  }

  /**
   * Appends each enclosing frame's text in turn, so the result covers the whole chain.
   */
  public String toString() {
    String out = "VarFrame:\n";
    out += "\treturn_value: " + return_value + "\n";
    out += "\thad_break: " + had_break + "\n";
    out += "\thad_continue: " + had_continue + "\n";
    out += "\thad_return: " + had_return + "\n";
    out += "\tsymtab: " + symtab + "\n";
    if (vf_next != null) {
      out += "Next " + vf_next;
    }
    return out;
  }

  VarFrame() { }

  void setCallInfo(String s) { this.callinfo = s; }
  /**
   * Prints only frames that carry a function name, with their locals and the call site recorded by
   * setCallInfo.
   */
  void printwhere( ) { 
  	for (VarFrame s = this; s != null; s = s.vf_next) {
  	if (s.functionName != null ) {
      System.out.print("Function: "+s.functionName + " ( ");
      for (Enumeration e = (Enumeration) s.symtab.keys() ; e.hasMoreElements() ;) {
        String str = (String)e.nextElement();
        System.out.print(str + "=" + (s.symtab.get(str)).toString() +" ");
        
      }
      System.out.println(" )");
      
        System.out.println("\tCalled from: " + s.callinfo);
        }
        
 	}
      }
      
      
   
  
  /**
   * Binds in this frame only, shadowing any outer binding. A null name or value returns silently,
   * before the name's type is checked. An existing binding here is replaced after a warning is
   * printed.
   */
  void declareSymbol(Object oname, Object val)
    throws InterpException
  {

    if ((oname == null) || (val == null)) {
      return ;
    }
    if (!(oname instanceof Ident)) {
      throw new InterpException("expected variable name");
    }
    String name = ((Ident)oname).name;
    boolean hasidx = ((Ident)oname).has_index;
    Object tempName = symtab.get(name);
    if (hasidx) {
      throw new InterpException("illegal subscript: " + name);
    }
    if (tempName != null) {
        System.out.println("Warning: Overriding value "+tempName );
   }
    
    symtab.put(name, val);
    
  }

  /**
   * Prints every frame's variables, innermost first, and names the function where one was set.
   */
  void dumpState() {
    for (VarFrame s = this; s != null; s = s.vf_next) {
      Enumeration e = s.symtab.keys();
      if (s.functionName != null) System.out.println("Function: "+s.functionName);
      
      System.out.println("Printing Local state----------------------------------");

      while (e.hasMoreElements()) {
        
        String vName = (String)e.nextElement();
        System.out.print("Variable "+vName);

        System.out.println(" has the Value: "+ (s.symtab.get(vName)).toString() );
      }
      
      System.out.println("Printing Local state----------------------------------");
        
    }
  
  }
  
  void setFunctionName(String s ) { 
    functionName = new String(s);
    if (JS.is_debug)System.out.println("setting function name to "+functionName); 
  }
  
}
