// Stand-in for the scan engine's system configuration record (host code, not part of the plug-ins).
package com.belbeno.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class Configuration
{
	private final Map<String, String> m_values = new LinkedHashMap<>();

	public void set(String name, String value)
	{
		m_values.put(name, value);
	}

	@Override
	public String toString()
	{
		return m_values.toString();
	}
}
