/*
 * Interprets a for loop whose children are an optional ASTForInit, an optional condition, an
 * optional update and the body, which always comes last.
 */
package com.valralia.JSInterp;

public class ASTForStatement extends SimpleNode {
  ASTForStatement(int id) {
    super(id);
  }

  ASTForStatement(JSParser p, int id) {
    super(p, id);
  }
  public void interpret() throws InterpException {
    visit();
    current_line = line_num;

		// For for(i=0;i<3;i++) the children are init, condition, update and body, so lastNode is
		// 3, cChild is 1 and eChild is 2. With only a body, neither index is set and the loop runs
		// until break or return.
		int lastNode = jjtGetNumChildren() - 1;

		int pos = 0;
		int cChild = -1, eChild = -1;

		if (jjtGetChild(pos) instanceof ASTForInit) {
			jjtGetChild(pos++).interpret();
		}

		if (pos < lastNode) {
		    if (!(jjtGetChild(pos) instanceof ASTForUpdate)) {
				cChild = pos;
				pos++;
		    }
		}

		if (pos < lastNode) {
		    eChild = pos;
		    pos++;
		}

		while (true) {
		    if (cChild != -1) {
				jjtGetChild(cChild).interpret();
				if (!cast_bool(valueOf(pop()))) {
				    break;
				}
		    }

		    this.clearBreak();
		    jjtGetChild(lastNode).interpret();
		    if (foundBreak()) {
		        break;
		    } else if (foundReturn()) {
		        break;
		    }

		    if (eChild != -1) {
			    jjtGetChild(eChild).interpret();
		    }
		}
		this.clearBreak();

		push(null);
    }
    public static Node jjtCreate(JSParser p, int id) {
        return new ASTForStatement(p, id);
    }
}
