package com.valralia.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * getopts is a simple "leftie" option parser.
 * Leftie parsing stops at the first non-option
 * <p>
 * example: <p>
<code>
<pre>
	Getopts gs = new Getopts("idhm:o:cC");
	try {
            String[] args2 = gs.parseArgs(args);
	}
	catch(Exception e) {
	    System.out.println("Error: " + e);
	    System.exit(1);
	}
	if(gs.isOptionOn('h')) {
	     ...
	}
	for(int i=0;i<args2.length;i++) {
	    System.out.println("args2[" + i + "]= " + 
	    args2[i] + "\n");
	}
] 
</pre>
</code>
 *
 */

public class Getopts {
    Hashtable ht = new Hashtable();
    boolean initialized = false;
    String  opts;

    /**
     * Only leading options are read: parsing stops at the first empty argument or one not starting
     * with '-'. With "idhm:o:", {"-im","foo","bar"} sets i true and m to "foo", and returns
     * {"bar"}.
     */
    public String[] parseArgs(String[] args) throws Exception {
        int i;
        for(i=0;i<args.length && 
		args[i].length()>0 && 
		args[i].charAt(0)=='-';i++) {
            //here we are in an option
            //here we deal with all possible options
            for(int j=1;j<args[i].length();j++) {
                // Each character after '-' is an option; an undeclared one makes value() throw.
                char c = args[i].charAt(j);
                // The kind of the stored default decides: a Boolean means a flag, a String means
                // the option takes a value.
                if(value(c) instanceof Boolean) {
                    // in this case, put true in the hash table
                    setOptionValue(c, true);
                } else {
                    // look ahead for ":"; get arg from next argv.
                    // position j should now be past the char
                    j++;
                    // if nonzero length, rest of arg is flag value
                    if(j >= args[i].length()) {
                        // argv contains ...,"-x",value,"-y",..., etc.
                        i++;
		        // Reset to 0 so the whole next argument becomes the value.
		        j = 0; 
                        if(i >= args.length) {
                            throw new Exception("Invalid arglist after -" + c +  
                            " [valid opts: " + opts + ']');
                        }
                    }
                    // After this the inner loop ends, so characters after a value are never read
                    // as flags.
                    setOptionValue(c,args[i].substring(j));
                    // now we're done with this argv;  set up j to return right
                    // away to outer for loop
                    j = args[i].length();
                }
            }
        }

        // now i contains index to first non-flag arg
        // construct a new array and put it in it
        String[] left = new String[args.length-i];
        System.arraycopy(args,i,left,0,args.length-i);
        return left;
    }

//----------------------------------

    /**
     * set the value of a boolean option (ie, -t and not -t <value>)
     * and put it in the option hash table.
     */
    public void setOptionValue(char c, boolean v) throws Exception {
            // The character is not checked against the declared options.
            ht.put(new Character(c),new Boolean(v));
    }

    /**
     * set the value of a string option and put it in the 
     * option hash table. 
     */
    public void setOptionValue(char c, String v) throws Exception {
        ht.put(new Character(c), v);
    }

    /**
     * get the value of an option 
     */
    public String getOptionValue(char c) throws Exception {
        Object obj = value(c);
        return obj!=null?obj.toString():null;
    }

    /**
     * ToString for getopts - for each option ch in hash table, print
     * ch, '=', and the String for its associated Object.  So boolean
     * values show up as "true" or "false", because that's what
     * Boolean.toString() does.
     */
    public String toString() {
        String s = "options: ";
        
        for(Enumeration e = ht.keys(); e.hasMoreElements();) {
            Character ch = (Character) e.nextElement();
            s += "\n\t[-" + ch.charValue() + '=' +
                ht.get(ch).toString() + ']';
        }
        return s;
    }

    /**
     * Constructor: first arg is a string containing valid options to
     * scan for:  For param args (e.g. -t 2), put the arg in the
     * string followed by a colon (e.g., "lxt:j:r:x:"). Boolean values
     * (flags) have no additional arg (e.g., ghojfd, for "-h -j"). For
     * parameters the true values aren't used; only the default set
     * here. For booleans, the default is set here. 
     */
    public Getopts(String options) throws Exception {
        opts = options;
        // "m:o:c" gives m and o a default of "" and c false. In "a::" the second colon is declared
        // as a flag named ':'.
        for(int i = 0; i<options.length(); i++) {	
            Character c = new Character(options.charAt(i));
            if (i+1 < options.length() && options.charAt(i+1) == ':') {
                //param values currently aren't used; only the list of
                //param types is needed.
                ht.put(c, new String(""));
                i++;
            } else {
                ht.put(c,new Boolean(false));
            }
        }
        initialized = true;
    }

    /**
     * check to see if a boolean option was turned on
     */
    public boolean isOptionOn(char c) throws Exception {
        // Only for flags: a value option holds a String and the cast throws ClassCastException,
        // and an undeclared option throws.
        return ((Boolean)value(c)).booleanValue();
    }

    /**
     * Declared options never give null here, because value options start as "".
     */
    private Object value(char c) throws Exception {
        Object obj = (Object)ht.get(new Character(c));
        if(obj == null) {
            throw new Exception("Invalid option " + c + 
                " [valid opts: " + opts + ']');
        }
        return obj;
    }
    
    public static void main(String[] args) 
    {
        if (args.length < 1) {
            System.err.println
                ("Usage: Getopts opts arg1 arg2 ... argn\n");
            System.exit(1);
        }
        try {
            // The first argument is the option spec and the rest are parsed; a parse error exits
            // with status 2.
            String[] args2 = new String[args.length-1];
            System.arraycopy(args,1,args2,0,args.length-1);
            for(int i=0; i<args.length; i++) {
                System.out.println("rargs[" + i + "] : " + args[i]);
            }
            Getopts popts = new Getopts(args[0]);
            String[] left = popts.parseArgs(args2);
            System.out.println(popts);
            for(int i=0; i<left.length; i++) {
                System.out.println("left args[" + i + "] : " + left[i]);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            System.exit(2);
        }
        System.exit(0);
    }
}
