// Stand-in for the scan engine's service configuration change: a null field means "no change".
package com.belbeno.windows.messages;

import com.belbeno.windows.enums.ServiceStartType;

public class ChangeServiceConfigMessage
{
	private final ServiceStartType m_startType;

	public ChangeServiceConfigMessage(ServiceStartType startType)
	{
		m_startType = startType;
	}

	public ServiceStartType getStartType()
	{
		return m_startType;
	}
}
