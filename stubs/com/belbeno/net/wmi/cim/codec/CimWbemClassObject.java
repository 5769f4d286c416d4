// Stand-in for the scan engine's WMI (CIM) result row: its properties in the order wmi.txt gives them.
package com.belbeno.net.wmi.cim.codec;

import com.belbeno.net.wmi.exception.CimException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class CimWbemClassObject
{
	private final Map<String, String> m_properties;

	public CimWbemClassObject(Map<String, String> properties)
	{
		m_properties = properties;
	}

	public List<String> getValueNames()
	{
		return new ArrayList<>(m_properties.keySet());
	}

	public CimEncodedValue getValue(String name) throws CimException
	{
		if (!m_properties.containsKey(name))
			throw new CimException("No property " + name);
		return new CimEncodedValue(m_properties.get(name));
	}

	/** One "Name = value" line a property. */
	@Override
	public String toString()
	{
		StringJoiner text = new StringJoiner("\n");
		m_properties.forEach((name, value) -> text.add(name + " = " + value));
		return text.toString();
	}
}
