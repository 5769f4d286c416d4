// Stand-in for the scan engine's service control helpers.
package com.belbeno.windows.util;

import com.belbeno.windows.enums.ServiceStatusType;

public class SCMUtils
{
	public static boolean isServiceStopped(ServiceStatusType state)
	{
		return state == ServiceStatusType.SERVICE_STOPPED;
	}
}
