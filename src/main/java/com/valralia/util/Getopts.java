package com.valralia.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Single-letter command-line option parser. Unknown option letters raise an Exception rather than
 * being ignored.
 */
public class Getopts
{
    Hashtable ht = new Hashtable();
    String opts;
    boolean initialized = false;

    /** constructs a parser based on the options specifier -- a string of
     * valid single character options, each followed by a colon to indicate
     * options which require values.  E.g., options="m:x".
     * <p>
     * Each single character option in the list is a boolean option with a
     * default state of false, unless it is immediately followed by a ":",
     * meaning that it expects a value.  The default value for a valued
     * option is the empty string "".  The isOptionOn and getOptionValue
     * methods give the state of a given option and its value, respectively.
     * <p>
     * A value may be catenated onto the option or given as the following
     * argument.  The following are equivalent:
     * <code>
     * argv = {"-c","java.lang.String","-d","public void print(String s)" };
     * argv = {"-cjava.lang.String", "-dpublic void print(String s)" };
     * </code>
     * parseArgs stops at the first argument not starting with '-' and
     * returns the remaining arguments.
     */
    public Getopts(String optionList) throws Exception
    {
        opts = optionList;
        for (int i=0; i< opts.length(); i++)
        {
            Character c = new Character(opts.charAt(i));
            // A trailing ":" makes the option take a value; the colon itself is skipped.
            if (((i + 1) < opts.length()) && (opts.charAt(i+1) ==':') )
            {
                ht.put(c, new String(""));
                i++;
            }
            else
            {
                ht.put(c, new Boolean(false));
            }
        }
        initialized = true;
    }


    public String [] parseArgs(String args[]) throws Exception
    {
        int off = 0;
            for (off=0; off<args.length; off++)
            {
                if ( (args[off].length() > 0) && (args[off].charAt(0) == '-') )
                {
                    // it is a switch
                    for (int j=1; j<args[off].length(); j++)
                    {
                        char key = args[off].charAt(j);
                        // Throws for letters not named in the option list.
                        if (value(key) instanceof Boolean)
                        {
                            setOptionValue(key, true);
                        }
                        else
                        {	// its a string - catenated or is it the next token?
                            j++;
                            if (j < args[off].length())
                            { // valued option following key
                                setOptionValue(key,
                                               args[off].substring(j));
                                // The rest of the argument is the value, so no further letters are
                                // read from it.
                                j = args[off].length();
                            }
                            else
                            {	// options continued in next command
                                // j is reset to 0 so the whole next argument becomes the value,
                                // even one starting with '-'.
                                off++; j=0;
                                if (off >=  args.length)
                                    throw new Exception("Invalid arglist after -"
                                                            + key
                                                            + " [valid opts: " + opts + ']');
                                setOptionValue(key, args[off].substring(j));
                                j = args[off].length();
                            }
                        }
                    }
                }
                else
                {	// This is the beginning of the non-option arguments
                    String [] rargs = new String[args.length - off];
                    System.arraycopy(args, off, rargs, 0, (args.length - off));
                    return rargs;
                }
            }
        String [] rargs = new String[args.length - off];
        System.arraycopy(args, off, rargs, 0, (args.length - off));
        return rargs;
    }

    public void setOptionValue(char key, boolean value) throws Exception
    {
        ht.put( new Character(key), new Boolean(value) );
    }

    public void setOptionValue(char key, String value) throws Exception
    {
        ht.put( new Character(key), value);
    }

    public boolean isOptionOn(char key) throws Exception
    {
        // Throws ClassCastException when used on a valued option.
        return ((Boolean)value(key)).booleanValue();
    }

    public String getOptionValue(char key) throws Exception
    {
        Object obj = value(key);
        String sret = null;
        if ( obj != null)
        {
            sret = obj.toString();
        }
        return sret;
    }

    private Object value(char key) throws Exception
    {
        Object it = ht.get(new Character(key));
        if (it == null)
            throw new Exception("Invalid option " + key +
                                    " [valid opts: " + opts + ']');
        return it;
    }


    public String toString()
    {
        String s =("options: ");
        Enumeration e = ht.keys();
        while (e.hasMoreElements())
        {
            Character key = (Character)e.nextElement();
            s = s + "\n\t[-" + key.charValue() +
                "=" + ht.get(key).toString() + "]";
        }
        return s;
    }

    // Command Line utility for testing parser function
    public static void main(String args[])
    {
        if (args.length <1)
        {
            System.err.println("Usage: Getopts opts arg1 arg2 ... argn\n");
            System.exit(1);
        }

        String[] rargs;

        try
        {
            rargs = new String[args.length-1];
            System.arraycopy(args,1,rargs,0,args.length-1);
            // Prints all of args, the option list included, not rargs.
            for (int i=0; i< args.length; i++)
                System.out.println("rargs[" + i + "] : " + args[i]);

            Getopts getopts = new Getopts(args[0]);
            String [] left = getopts.parseArgs(rargs);
            System.out.println(getopts);
            for (int i=0; i < left.length; i++)
                System.out.println("left args[" + i + "] : " + left[i]);

        }
        catch ( Exception e )
        {
            e.printStackTrace();
            System.exit(2);
        }
        System.exit(0);
    }
}
