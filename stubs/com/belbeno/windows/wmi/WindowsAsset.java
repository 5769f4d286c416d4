// Stand-in for the scan engine's Windows host; the stand-in target needs only its address, the login is taken as given.
package com.belbeno.windows.wmi;

public class WindowsAsset
{
	private final String m_address;

	public WindowsAsset(String address, String domain, String user, String password)
	{
		m_address = address;
	}

	public String getAddress()
	{
		return m_address;
	}
}
