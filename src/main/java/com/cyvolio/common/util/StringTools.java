/*
 * Tells whether a string is null or has no characters; a blank string of spaces counts as not
 * empty.
 */
package com.cyvolio.common.util;

public class StringTools
{
	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}
}
