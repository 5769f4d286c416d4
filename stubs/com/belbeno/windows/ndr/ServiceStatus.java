// Stand-in for the scan engine's queried service status.
package com.belbeno.windows.ndr;

import com.belbeno.windows.enums.ServiceStatusType;

public class ServiceStatus
{
	private final ServiceStatusType m_currentState;

	public ServiceStatus(ServiceStatusType currentState)
	{
		m_currentState = currentState;
	}

	public ServiceStatusType getCurrentState()
	{
		return m_currentState;
	}
}
