// Stand-in for the scan engine's queried service configuration.
package com.belbeno.windows.ndr;

import com.belbeno.windows.enums.ServiceStartType;

public class ServiceConfig
{
	private final ServiceStartType m_startType;

	public ServiceConfig(ServiceStartType startType)
	{
		m_startType = startType;
	}

	public ServiceStartType getStartType()
	{
		return m_startType;
	}
}
