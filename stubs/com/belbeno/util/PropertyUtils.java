// Stand-in for the scan engine's settings lookup, read here from Java system properties.
package com.belbeno.util;

import com.belbeno.log.ILogSink;

public class PropertyUtils
{
	public static String getString(String name, String defaultValue, ILogSink log)
	{
		return System.getProperty(name, defaultValue);
	}

	/** The integer setting bounded to [min, max]; the default when it is unset or not a number. */
	public static int getInteger(String name, int min, int max, int defaultValue, ILogSink log)
	{
		String text = System.getProperty(name);
		if (text == null)
			return defaultValue;
		try
		{
			return Math.max(min, Math.min(max, Integer.parseInt(text.trim())));
		}
		catch (NumberFormatException e)
		{
			log.log(262144L, "Setting " + name + " is not a number: " + text);
			return defaultValue;
		}
	}
}
