// Stand-in for the scan engine's WMI (CIM) property value: the value's text as wmi.txt gives it.
package com.belbeno.net.wmi.cim.codec;

public class CimEncodedValue
{
	private final String m_text;

	public CimEncodedValue(String text)
	{
		m_text = text;
	}

	public String getCimTypeString()
	{
		return m_text;
	}

	/** The value as an unsigned 32-bit number. */
	public long getCimTypeUInt32()
	{
		return Long.parseLong(m_text.trim()) & 0xFFFFFFFFL;
	}

	@Override
	public String toString()
	{
		return m_text;
	}
}
