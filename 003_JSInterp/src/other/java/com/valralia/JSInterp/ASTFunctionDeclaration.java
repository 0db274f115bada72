/*
 * Builds a FunctionSym from the names the declarator pushes plus a copy of the body, then stores
 * it in fntab under the function name.
 */
package com.valralia.JSInterp;

public class ASTFunctionDeclaration extends SimpleNode {
   	ASTFunctionDeclaration(int id) {
	   	super(id);
	}

	ASTFunctionDeclaration(JSParser p, int id) {
	   super(p, id);
	}

	public void interpret() throws InterpException {
	    visit();
		current_line = line_num;

		int topSav = top;
		
		jjtGetChild(0).interpret();

		FunctionSym func = new FunctionSym();
		// The parameters are everything above the saved top except the name, popped in reverse
		// order; for example, top going from 4 to 7 means two parameters.
		func.args = new String[top - (topSav + 1)];
		for (int i=func.args.length-1; i >= 0; i--) {
			func.args[i] = Ident.castTo(pop()).name;
		}
		
		String name = Ident.castTo(pop()).name;
		
		func.codeBlock = ((SimpleNode) jjtGetChild(1)).dup();
		fntab.put(name, func); // static map of functions
	}

	public static Node jjtCreate(JSParser p, int id) {
		return new ASTFunctionDeclaration(p, id);
	}
}
