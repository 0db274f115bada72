/*
 * Matches file names against a pattern where '*' stands for any run of characters, including none,
 * '?' stands for exactly one, and every other character matches itself. When not case sensitive,
 * the constructor lowercases the pattern once and accept lowercases each name, so both sides
 * compare in lower case. accept stores the name in a field and then runs the recursive accepted
 * over name and pattern positions; the directory argument plays no part.
 */
package com.valralia.api;

import java.io.File;
import java.io.FilenameFilter;

public class WildcardFilenameFilter implements FilenameFilter {
    private String fileExpression = null;
    private boolean caseSensitive = false;
    private String fileName = null;

    // Returns 0x00 exactly at the end of the name and 0x01 past it
    private char nameCharAt(int pos) {
        if (pos < fileName.length()) return fileName.charAt(pos);
        if (pos > fileName.length()) return (char)0x01;
        return (char)0x00;
    }
    private char exprCharAt(int pos) { 
        if (pos < fileExpression.length()) return fileExpression.charAt(pos);
        return (char)0x00;
    }

    private boolean accepted(int namePos, int exprPos) { 
        char c = exprCharAt(exprPos);
        switch (c) {
            case '\0': // expression exhausted?
                return (nameCharAt(namePos)=='\0');
            case '*':{ // wildcard!
                int i=namePos;
                boolean ret = accepted(i,exprPos+1);
                // Tries the rest of the pattern at each name position up to one past the end, so a
                // trailing '*' also matches an empty remainder.
                while (!ret && i<fileName.length()+1) { 
                    ret = accepted(i,exprPos+1); i++;
                }
                return ret;
            }
            case '?':
                // A '?' past the end of the name reads 0x01, which the end check rejects, so '?'
                // never matches nothing.
                return (accepted(namePos+1,exprPos+1));
            default:{
                char n = nameCharAt(namePos);
 // match
                if (n==c)   return accepted(namePos+1,exprPos+1);
                return false;
            }
        }
    }

    // |>
    // |> Return true if accepted.
    // |>
    public boolean accept(File dir, String name)             {
        if (caseSensitive) fileName=name; else fileName=name.toLowerCase();
        return accepted(0,0);
    }
    // |>
    // |> Constructor
    // |>
    public WildcardFilenameFilter(String expression, boolean caseSensitive_) {
        caseSensitive=caseSensitive_;
        if (caseSensitive_) fileExpression=expression;
        else fileExpression = expression.toLowerCase();
    }

    public String toString() {
        return fileExpression;
    }
 }
