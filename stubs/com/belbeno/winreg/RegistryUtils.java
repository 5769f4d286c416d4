// Stand-in for the scan engine's registry key helpers (host code, not part of the plug-ins).
package com.belbeno.winreg;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RegistryUtils
{
	private static final String SOFTWARE = "HKEY_LOCAL_MACHINE\\SOFTWARE\\";
	private static final String WOW64 = "Wow6432Node\\";

	/** HIVE\path; doubled and trailing backslashes are dropped. */
	public static IRegistryKey parseRegistryKey(String name)
	{
		return new RegistryKey(name.replaceAll("\\\\+", "\\\\").replaceAll("^\\\\|\\\\$", ""));
	}

	public static IRegistryKey parseRegistryKey(IRegistryKey parent, String relativeName)
	{
		return parseRegistryKey(parent.getFullName() + "\\" + relativeName);
	}

	/** The HKEY_LOCAL_MACHINE\SOFTWARE key given and its Wow6432Node twin (32-bit view). */
	public static List<IRegistryKey> getSoftwareKeys(String name)
	{
		IRegistryKey key = parseRegistryKey(name);
		List<IRegistryKey> keys = new ArrayList<>();
		keys.add(key);
		String fullName = key.getFullName();
		String upper = fullName.toUpperCase(Locale.ROOT);
		if (upper.startsWith(SOFTWARE) && !upper.startsWith(SOFTWARE + WOW64.toUpperCase(Locale.ROOT)))
			keys.add(parseRegistryKey(fullName.substring(0, SOFTWARE.length()) + WOW64 + fullName.substring(SOFTWARE.length())));
		return keys;
	}

	private static final class RegistryKey implements IRegistryKey
	{
		private final String m_fullName;

		RegistryKey(String fullName)
		{
			m_fullName = fullName;
		}

		@Override
		public String getFullName()
		{
			return m_fullName;
		}

		@Override
		public boolean equals(Object other)
		{
			return other instanceof RegistryKey && m_fullName.equalsIgnoreCase(((RegistryKey) other).m_fullName);
		}

		@Override
		public int hashCode()
		{
			return m_fullName.toUpperCase(Locale.ROOT).hashCode();
		}

		@Override
		public String toString()
		{
			return m_fullName;
		}
	}
}
