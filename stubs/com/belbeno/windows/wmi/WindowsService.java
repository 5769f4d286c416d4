// Stand-in for the scan engine's known Windows services.
package com.belbeno.windows.wmi;

public class WindowsService
{
	public static final WindowsService REMOTE_REGISTRY = new WindowsService("RemoteRegistry");

	private final String m_serviceName;

	private WindowsService(String serviceName)
	{
		m_serviceName = serviceName;
	}

	public String getServiceName()
	{
		return m_serviceName;
	}
}
