// Stand-in for the scan engine's builder of service configuration changes.
package com.belbeno.windows.builder;

import com.belbeno.windows.enums.ServiceStartType;
import com.belbeno.windows.messages.ChangeServiceConfigMessage;

public class ConfigBuilder
{
	private ServiceStartType m_startType;

	public ConfigBuilder setStartType(ServiceStartType startType)
	{
		m_startType = startType;
		return this;
	}

	/** A change of only the fields that were set. */
	public ChangeServiceConfigMessage create()
	{
		return new ChangeServiceConfigMessage(m_startType);
	}
}
