// Stand-in for the scan engine's Windows file share seen over CIFS, by name.
package com.belbeno.net.cifs;

public class CifsShare
{
	private final String m_name;

	public CifsShare(String name)
	{
		m_name = name;
	}

	public String getName()
	{
		return m_name;
	}
}
