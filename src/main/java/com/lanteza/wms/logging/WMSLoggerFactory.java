/*
 * Hands out SLF4J loggers by class; FLVUtils logs failed file edits through it.
 */
package com.lanteza.wms.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WMSLoggerFactory
{
	public static Logger getLogger(Class clazz)
	{
		return LoggerFactory.getLogger(clazz);
	}
}
