/*
 * Returns the value it is given unchanged; the index is never read.
 */
package com.lanteza.util;

// stand-in: returns the String it is given, so the strings that the calls hide stay hidden
public class JSON
{
	public static String indexOf(String value, int index)
	{
		return value;
	}
}
