// Stand-in for the scan engine's user name / password credentials (host code, not part of the plug-ins).
package com.belbeno.auth;

public class UserCredentials implements ICredentials
{
	private final String m_userId;
	private final String m_password;
	private final String m_realm;

	public UserCredentials(String userId, String password, String realm)
	{
		m_userId = userId;
		m_password = password;
		m_realm = realm;
	}

	public String getUserId()
	{
		return m_userId;
	}

	public String getPassword()
	{
		return m_password;
	}

	public String getAuthenticationRealm()
	{
		return m_realm;
	}
}
