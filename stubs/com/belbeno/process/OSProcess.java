// Stand-in for the scan engine's operating system process record.
package com.belbeno.process;

import java.util.LinkedHashMap;
import java.util.Map;

public class OSProcess
{
	private final Map<String, Object> m_properties = new LinkedHashMap<>();

	public void setProperty(String name, Object value)
	{
		m_properties.put(name, value);
	}

	@Override
	public String toString()
	{
		return m_properties.toString();
	}
}
