// Stand-in for the scan engine's string helpers (host code, not part of the plug-ins).
package com.belbeno.util;

public class StringUtils
{
	public static String join(String[] parts, String separator)
	{
		return String.join(separator, parts);
	}
}
