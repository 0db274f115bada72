/*
 * Tries each catch clause in order until one reports that it handled the exception. If none does,
 * including when there are no clauses, the stored exception is thrown again.
 */
package com.valralia.JSInterp;

public class ASTCatchStatementList extends SimpleNode {
	ASTCatchStatementList(int id) {
		super(id);
	}

	ASTCatchStatementList(JSParser p, int id) {
		super(p, id);
	}

	public void interpret() throws InterpException {
		int kids = jjtGetNumChildren();
		visit();
		current_line = line_num;
		boolean executed = false;
		for (int i=0; i < kids; i++) {
			jjtGetChild(i).interpret();
			// Each clause leaves a Boolean, and true means its body ran.
			executed = ((Boolean) valueOf(pop())).booleanValue();
			if (executed) {
				break;
			}
		}
		if (!executed) {
			// no catch clause handled it: rethrow
			throw thrownException;
		}
	}

	public static Node jjtCreate(int id) {
		return new ASTCatchStatementList(id);
	}

	public static Node jjtCreate(JSParser p, int id) {
		return new ASTCatchStatementList(p, id);
	}
}
