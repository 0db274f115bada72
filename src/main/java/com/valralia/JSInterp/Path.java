/*
 * Holds a root directory string and decides whether a requested path equals it, lies at or below
 * it, or lies below its tmp, log or wwwroot children (for writing) or its tmp or log children (for
 * deleting). The constructor computes the forward-slash and lowercase forms once. The ignoreCase
 * and ignoreSlash flags then pick which form equals and isSubdir compare against. isSubdir accepts
 * a prefix match only at a separator boundary and then calls staysBelow to reject ".." segments
 * that climb above the root. main reads a test file and logs results through SMLog.
 */
package com.valralia.JSInterp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.StringTokenizer;

class Path
{
    /**
     * The empty defaults mean a null constructor argument leaves a root of "" rather than null
     * fields.
     */
    String path = "";
    String slashedPath = "";
    String lowerPath = "";
    String lowerSlashedPath = "";
    boolean ignoreCase = false;
    boolean ignoreSlash = false;

    public String toString()
    {
        return path;
    }

    /**
     * This constructor does all the slash and case conversion
     * once for use in all future operations on this object
     */
    Path(String _path, boolean IC, boolean IS)
    {
        if (_path != null)
        {
            path = _path;
            // The slashed form only rewrites backslashes, so it has the same length as path;
            // isSubdir depends on this when it indexes _p with path.length().
            slashedPath = _path.replace('\\', '/');
            lowerPath = path.toLowerCase();
            lowerSlashedPath = slashedPath.toLowerCase();
        }

        ignoreCase = IC;
        ignoreSlash = IS;
    }

    boolean canWrite(String _path)
    {
        String[] tmPaths = new String[3];
        tmPaths[0] = "tmp";
        tmPaths[1] = "log";
        tmPaths[2] = "wwwroot";

        for (int i = 0; i < tmPaths.length; i++)
        {
            // The child root is built with the platform File.separator and the same flags as this
            // root. For example, root "/srv" on a '/' platform gives "/srv/tmp", which accepts
            // "/srv/tmp" itself and "/srv/tmp/a.log", but not "/srv/a.log".
            String subp = path + File.separator + tmPaths[i];
            Path p = new Path(subp, ignoreCase, ignoreSlash);
            if (p.isSubdir(_path))
                return true;
        }
        return false;
    }

    /**
     * Follows the same rule as canWrite, but wwwroot is not in the list, so a path under wwwroot
     * can be written but not deleted.
     */
    boolean canDelete(String _path)
    {
        String[] tmPaths = new String[2];
        tmPaths[0] = "tmp";
        tmPaths[1] = "log";

        for (int i = 0; i < tmPaths.length; i++)
        {
            String subp = path + File.separator + tmPaths[i];
            Path p = new Path(subp, ignoreCase, ignoreSlash);
            if (p.isSubdir(_path))
                return true;
        }
        return false;
    }

    /**
     * Each input line is split on spaces into ignoreCase, ignoreSlash, root and request. Lines
     * with fewer than four tokens are skipped. A flag token is true only if it reads "true" in any
     * case.
     */
    public static void main(String[] argv) throws Exception
    {
        FileReader fr = new FileReader(argv[0]);
        BufferedReader br = new BufferedReader(fr);

        String _line;
        while ((_line = br.readLine()) != null)
        {
            StringTokenizer st = new StringTokenizer(_line, " ");
            String[] tokens = new String[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens())
                tokens[i++] = st.nextToken();
            if (tokens.length >= 4)
            {
                boolean IC = new Boolean(tokens[0]).booleanValue();
                boolean IS = new Boolean(tokens[1]).booleanValue();
                String p = tokens[2];
                String dir = tokens[3];
                String rdir = null;
                if (tokens.length == 5)
                    rdir = tokens[4];
                Path pth = new Path(p,IC,IS);
                SMLog.log.println("Path = " + p + ", dir = " + dir + ", IC = " + IC + ", CS = " + IS);
                SMLog.log.println(" == " + pth.equals(dir) + "  ^= " + pth.isSubdir(dir) + 
                                  " writ " + pth.canWrite(dir));
            }
        }
    }

    /**
     * Determine if the given request points directly to our
     * root directory path.
     */
    boolean equals(String _p)
    {

        // Compares the whole string with no "." or ".." handling. When ignoreSlash is set, the
        // request's backslashes are turned into forward slashes to match slashedPath, so "C:\web"
        // equals "C:/web".
        if (ignoreSlash)
        {          
            if (ignoreCase)
            {
                return slashedPath.equalsIgnoreCase(_p.replace('\\', '/'));
            } else
            {
                return slashedPath.equals(_p.replace('\\', '/'));
            }
        } else if (ignoreCase)
        {
            return path.equalsIgnoreCase(_p);
        }
        return path.equals(_p);
    }

   /**
    * Determine if the given request is a subdirectory of the
    * given path.
    */
    boolean isSubdir(String _p)
    {
        String _pth = _p;

        // The prefix test uses the form the flags select. For example, root "C:\Web" with both
        // flags set accepts "c:/web/x", because the request lowercased and slashed starts with
        // "c:/web".
        if (ignoreSlash)
        {
            _pth = _p.replace('\\', '/');
            if (ignoreCase)
            {
                if (!_pth.toLowerCase().startsWith(lowerSlashedPath))
                    return false;
            } else
            {
                if (!_pth.startsWith(slashedPath))
                    return false;
            }

        } else if (ignoreCase)
        {
            if (!_p.toLowerCase().startsWith(lowerPath))
                return false;
        } else
        {
            if (!_p.startsWith(path))
                return false;
        }

        // The boundary checks use the raw request. Equal length means the request is the root
        // itself. Otherwise the character right after the root must be a separator, so root
        // "/srv/tmp" does not match "/srv/tmpfile".
        if (_p.length() == path.length())
            return true;
        char lastc = _p.charAt(path.length());
        if (lastc != '/' && lastc != '\\')
            return false;

        // The remainder after the root, starting with its separator, is checked so
        // "/srv/tmp/../etc" is refused even though it has the right prefix.
        return staysBelow(_p.substring(path.length()));
    }

   /**
    * Determine if the relative part of a request, once its "." and ".."
    * segments are applied, still points at or below the root.
    */
    private static boolean staysBelow(String rest)
    {
        // Separators of either kind split the remainder, and StringTokenizer drops empty segments,
        // so "a//b" counts as two levels. For example, "/a/../../b" goes to depth 1, then 0, then
        // -1 and is refused; "/./x/.." ends at 0 and is accepted. Only a dip below zero fails.
        StringTokenizer st = new StringTokenizer(rest, "/\\");
        int depth = 0;
        while (st.hasMoreTokens())
        {
            String seg = st.nextToken();
            if (seg.equals(".."))
            {
                if (--depth < 0)
                    return false;
            } else if (!seg.equals("."))
            {
                depth++;
            }
        }
        return true;
    }

}
