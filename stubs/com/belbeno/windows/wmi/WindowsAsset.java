// Stand-in for the scan engine's Windows host with its login.
package com.belbeno.windows.wmi;

public class WindowsAsset
{
	private final String m_address;
	private final String m_domain;
	private final String m_user;
	private final String m_password;

	public WindowsAsset(String address, String domain, String user, String password)
	{
		m_address = address;
		m_domain = domain;
		m_user = user;
		m_password = password;
	}

	public String getAddress()
	{
		return m_address;
	}
}
