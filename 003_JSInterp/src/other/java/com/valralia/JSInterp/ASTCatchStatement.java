/*
 * Runs one catch clause. It binds the caught exception to the clause's name in a new variable
 * frame and pushes a Boolean that tells ASTCatchStatementList whether the clause handled it.
 */
package com.valralia.JSInterp;

public class ASTCatchStatement extends SimpleNode {
	ASTCatchStatement(int id) {
		super(id);
	}

	ASTCatchStatement(JSParser p, int id) {
		super(p, id);
	}

	public void interpret() throws InterpException {
		thrownException.getException();
		visit();
		current_line = line_num;

		String fieldName = ((ASTExceptionId) jjtGetChild(0)).name;
		Ident id = new Ident(fieldName);
	
		boolean go = true;
		Node codeBlock = jjtGetChild(1);
		
		pushVarFrame();
		vf_top.declareSymbol(id, thrownException.getException());
		
		boolean returned = false;
		try {
			// With a guard, the children are name, guard and body; without one, child 1 is the
			// body.
			if (codeBlock instanceof ASTCatchGuard) {
				codeBlock.interpret();
				go = cast_bool(valueOf(pop()));
				if (go) {
					codeBlock = jjtGetChild(2);
				}
			}
			if (go) {
				codeBlock.interpret();
				if (foundReturn()) {
					returned = true;
				}
				push(new Boolean(true));  //caught exception
			}
			else {
				push(new Boolean(false)); //failed to catch exception
			}
		} finally {
			popVarFrame();
			if (returned) {
				setReturn();
			}
		}
		}

	public static Node jjtCreate(int id) {
		return new ASTCatchStatement(id);
	}
	
	public static Node jjtCreate(JSParser p, int id) {
		return new ASTCatchStatement(p, id);
	}
}
