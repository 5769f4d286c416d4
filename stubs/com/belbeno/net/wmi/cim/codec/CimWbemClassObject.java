// Stand-in for the scan engine's WMI (CIM) result row; filled by the WMI issue.
package com.belbeno.net.wmi.cim.codec;

import com.belbeno.net.wmi.exception.CimException;

import java.util.List;

public class CimWbemClassObject
{
	private static final String TODO = "CimWbemClassObject: filled by the WMI stand-in (wmi.txt)";

	public List<String> getValueNames() throws CimException
	{
		throw new UnsupportedOperationException(TODO);
	}

	public CimEncodedValue getValue(String name) throws CimException
	{
		throw new UnsupportedOperationException(TODO);
	}
}
