// Stand-in for the scan engine's Windows group seen over CIFS: a name, a SID and the names of its members.
package com.belbeno.net.cifs;

import java.util.List;
import java.util.Objects;

public class CifsGroup
{
	private final String m_name;
	private final String m_sid;
	private final List<String> m_memberNames;

	public CifsGroup(String name, String sid, List<String> memberNames)
	{
		m_name = name;
		m_sid = sid;
		m_memberNames = memberNames;
	}

	public String getName()
	{
		return m_name;
	}

	/** Users' and groups' names, as listed. */
	public List<String> getMemberNames()
	{
		return m_memberNames;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof CifsGroup && m_name.equalsIgnoreCase(((CifsGroup) other).m_name) && Objects.equals(m_sid, ((CifsGroup) other).m_sid);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_name.toLowerCase(), m_sid);
	}

	@Override
	public String toString()
	{
		return m_name + " (" + m_sid + ")";
	}
}
