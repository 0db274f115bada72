/*
 * Static debugging helpers that print to JSDebugLog.log: a reflective dump of a class, the
 * function table, and the variables of every active frame. They read SimpleNode's shared tables
 * and frame chain directly, so the output reflects whatever state exists at the moment of the
 * call.
 */
package com.valralia.JSInterp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;

public class interp {

	public static void cdump(String className){
		// chkClass resolves the name, and a null result is reported with nothing else printed.
		Class cls = SimpleNode.chkClass(className);
		
		if(cls == null){
			JSDebugLog.log.println(className + ": class not found");
			return;
		}

		JSDebugLog.log.println(className + " = " + cls);

		Class superclass = cls.getSuperclass();
		JSDebugLog.log.println("Superclass: " + superclass);

		JSDebugLog.log.println("Interfaces:");
		Class interfaces[] = cls.getInterfaces();
		for (int i = 0; i < interfaces.length; i++) {
			JSDebugLog.log.println("    " + interfaces[i]);
		}

		JSDebugLog.log.println("Constructors:");
		// The getDeclared calls list only this class's own members, non-public ones included, but
		// not inherited ones.
		Constructor constructors[] = cls.getDeclaredConstructors();
		for (int i = 0; i < constructors.length; i++) {
			JSDebugLog.log.println("    " + constructors[i]);
		}

		JSDebugLog.log.println("Fields:");
		Field fields[] = cls.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			JSDebugLog.log.println("    " + fields[i]);
		}

		JSDebugLog.log.println("Methods:");
		Method methods[] = cls.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++) {
			JSDebugLog.log.println("    " + methods[i]);
		}

	}

	public static PrintWriter openPrintWriter(String file)
	throws IOException {
		// FileOutputStream replaces any existing file, and the caller must close the writer to
		// flush its output.
		return new PrintWriter(new FileOutputStream(file));
	}

	public static void fns(){
		Enumeration e;
		String f;
		FunctionSym fs;
		
		e = SimpleNode.fntab.keys();
		while(e.hasMoreElements()){
			f = (String) e.nextElement();
			fs = (FunctionSym) SimpleNode.fntab.get(f);
			JSDebugLog.log.print("function " + f + "(");
			// Each argument is followed by ", ", so arguments a and b print as "function f(a, b,
			// )".
			for(int i = 0; i < fs.args.length; i++){
				JSDebugLog.log.print(fs.args[i] + ", ");
			}
			JSDebugLog.log.println(")");
		}
	}
	public static void vars(){
		
		Enumeration e;
		String key;
		Object value;

		// Walks from vf_top through vf_next, printing inner frames before outer ones. A Hashtable
		// holds no null values, and a null assignment is stored as a NullConstant, which prints
		// here with its class.
		for (VarFrame vf = SimpleNode.vf_top;
		vf != null; vf = vf.vf_next) {
			e = vf.symtab.keys();
			while (e.hasMoreElements()) {
				key = (String) e.nextElement();
				value = vf.symtab.get(key);
				JSDebugLog.log.println(key + "\t" + value.getClass() + "\t" + value);
			}
		}
	}

	public static void prt(String str){
		JSDebugLog.log.println(str);
	}
}
