// Stand-in for the scan engine's SNMP variable binding: the full OID and the value as text.
package com.belbeno.net.snmp;

import java.util.Objects;

public class SNMPVariableBinding
{
	private final String m_oid;
	private final String m_value;

	public SNMPVariableBinding(String oid, String value)
	{
		m_oid = oid;
		m_value = value;
	}

	/** The full dotted OID, e.g. 1.3.6.1.2.1.1.1.0. */
	public String getOid()
	{
		return m_oid;
	}

	public String getValue()
	{
		return m_value;
	}

	/** The value as a number; null when it is not one. */
	public Integer getValueAsInt()
	{
		try
		{
			return m_value == null ? null : Integer.valueOf(m_value.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof SNMPVariableBinding && Objects.equals(m_oid, ((SNMPVariableBinding) other).m_oid)
			&& Objects.equals(m_value, ((SNMPVariableBinding) other).m_value);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_oid, m_value);
	}

	@Override
	public String toString()
	{
		return m_oid + " = " + m_value;
	}
}
