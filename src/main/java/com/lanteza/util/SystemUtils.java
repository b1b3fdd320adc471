/*
 * Holds the JVM's default time zone, read once when the class initializes.
 */
package com.lanteza.util;

import java.util.TimeZone;

public class SystemUtils
{
	public static final TimeZone defaultTimeZone = TimeZone.getDefault();
}
