/*
 * Empty marker type; VarFrame stores an instance for variables assigned null.
 */
package com.valralia.JSInterp;

public class NullConstant
 
{
}
