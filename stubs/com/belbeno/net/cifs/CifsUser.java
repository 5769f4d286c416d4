// Stand-in for the scan engine's Windows user seen over CIFS, by name.
package com.belbeno.net.cifs;

public class CifsUser
{
	private final String m_name;

	public CifsUser(String name)
	{
		m_name = name;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof CifsUser && m_name.equalsIgnoreCase(((CifsUser) other).m_name);
	}

	@Override
	public int hashCode()
	{
		return m_name.toLowerCase().hashCode();
	}

	@Override
	public String toString()
	{
		return m_name;
	}
}
