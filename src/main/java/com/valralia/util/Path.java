/*
 * Static helpers that rewrite path strings for the running platform. normalize collapses repeated
 * separators with reduce, then turns every slash or backslash into the local separator. basename,
 * dirname and suffix all normalize their input first and then split at the last local separator.
 * Each helper gives null for null input.
 */
package com.valralia.util;

import java.io.File;

/** utilities to normalize paths for platform */
public class Path
{
    /** Return a normalized path */
    public static String normalize (String in)
    {
        if (in == null)
            return (null) ;
        in = reduce (in) ;
        // Where backslash is the separator, each / becomes \; elsewhere each \ becomes /.
        if (File.separatorChar == '\\')
        {
            return (in.replace ('/','\\')) ;
            
        }
        else
        {
            return (in.replace('\\', '/'));
        }
    }
    
    /** Return the path with all repeated forward and backslashes reduced to one.
     * A leading double slash is kept. */
    public static String reduce (String in)
    {
        if (in == null) return (null) ;
        if (in.length() < 1) return(in);
        StringBuffer out = new StringBuffer();
        // The first character is always copied, so a leading separator survives.
        char prev = in.charAt(0) ;
        out.append(prev);
        for (int i = 1; i < in.length(); i++)
        {
            char ch = in.charAt(i);
            if (ch == '\\' || ch == '/')
            {
                // A separator equal to the one before it is dropped, except at index 1, which
                // keeps a leading double separator: //smash/and///burn becomes //smash/and/burn. A
                // slash next to a backslash is not equal to it, so both are kept.
                if (ch != prev)
                    out.append(ch);
                else if (i == 1)
                    out.append(ch);
                prev = ch ;
            }
            else
            {
                out.append(ch);
                prev = ch;
            }
        }
        return (out.toString());
    }
    
    public static String basename (String in)
    {
        if (in == null)
            return null ;
        in = Path.normalize(in) ;
        int idx = in.lastIndexOf(File.separator) ;
        // A separator at index 0 does not count as a split point, so /file comes back whole, as
        // does a name with no separator.
        if (idx > 0)
        {
            return (in.substring(idx+1)) ;
        }
        else
            return(in) ;
    }
    
    /**
     * Prints the reduce, dirname, basename, normalize and suffix results for a fixed set of sample
     * paths.
     */
    public static void main (String args[])
    {
        String test[] = new String[10] ;
        test[0] = "C:\\Dir1\\\\Dir 2\\\\file.txt" ;
        test[1] = "\\buildhost.example\builds \\and \\Files \\" ;
        test[2] = "\\buildhost.example\builds \\and \\Files \\\\file.txt" ;
        test[3] = "\\buildhost.example\builds \\and \\\\Files \\file" ;
        test[4] = "//smash/and///burn/with   style/file.txt" ;
        test[5] = "//smash/and///burn/with   style/file" ;
        test[6] = "/" ;
        test[7] = "\\" ;
        test[8] = "" ;
        for (int i = 0; i < test.length; i++)
        {
            System.out.println ("\""+test[i]+"\"") ;
            System.out.println ("\tReduce\t\t"+reduce(test[i])) ;
            System.out.println ("\tDirname\t\t"+dirname(test[i])) ;
            System.out.println ("\tBasename\t"+basename(test[i])) ;
            System.out.println ("\tNormalize\t"+normalize(test[i])) ;
            System.out.println ("\tSuffix\t\t"+suffix(test[i])) ;
        }
    }

    public static String suffix (String in)
    {
        if (in == null)
            return null ;
        in = Path.normalize(in) ;
        int idx = in.lastIndexOf(File.separator) ;
        // With no separator idx is -1, so any dot counts. a/b.txt gives txt, while a.d/file gives
        // null because its dot lies before the last separator.
        int extIdx = in.lastIndexOf(".") ;
        // Returns null when there is no dot after the last separator.
        if (extIdx > idx)
        {
            return (in.substring(extIdx+1)) ;
        }
        else
            return(null) ;
    }

    public static String dirname (String in)
    {
        if (in == null)
            return null ;
        in = Path.normalize(in) ;
        int idx = in.lastIndexOf(File.separator) ;
        // a/b/c.txt gives a/b; input with no separator, or with one only at index 0, is returned
        // normalized but otherwise unchanged.
        if (idx > 0)
        {
            return (in.substring(0, idx)) ;
        }
        else
            return(in) ;
    }    
}
