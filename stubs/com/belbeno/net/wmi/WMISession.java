// Stand-in for the scan engine's WMI session to a Windows host; filled by the WMI issue.
package com.belbeno.net.wmi;

import com.belbeno.net.wmi.exception.WMIException;

public class WMISession
{
	private static final String TODO = "WMISession: filled by the WMI stand-in (wmi.txt)";

	public WMISession(String address, String domain, String user, String password) throws WMIException
	{
		throw new UnsupportedOperationException(TODO);
	}

	public void close()
	{
		throw new UnsupportedOperationException(TODO);
	}
}
