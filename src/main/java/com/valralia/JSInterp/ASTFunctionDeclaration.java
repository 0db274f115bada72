package com.valralia.JSInterp;

public class ASTFunctionDeclaration extends SimpleNode {
  ASTFunctionDeclaration(int id) {
    super(id);
  }

  ASTFunctionDeclaration(JSParser p, int id) {
    super(p, id);
  }

  public static Node jjtCreate(JSParser p, int id) {
    return new ASTFunctionDeclaration(p, id);
  }

  public void interpret() throws InterpException {
    visit();
    current_line = line_num;

    // Get our current stack index.
    int csi = top;

    // Parse out our name and arguments.
    jjtGetChild(0).interpret();
    int nargs = top-(csi+1);
    FunctionSym fsym = new FunctionSym();
    fsym.args = new String[nargs];
    // Parameters are popped in reverse, so args ends up in declaration order, for example f(a,b)
    // gives args {a,b}.
    for (int i = nargs-1; i >= 0; i--) {
      Ident id = Ident.castTo(pop());
      fsym.args[i] = id.name;
    }

    // Grab our function's name.
    String fname = Ident.castTo(pop()).name;

    // Stick away our function's declaration.
    fsym.codeBlock = ((SimpleNode) jjtGetChild(1)).dup();
    fntab.put(fname, fsym);
  }
}
