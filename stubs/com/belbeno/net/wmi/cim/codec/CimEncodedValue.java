// Stand-in for the scan engine's WMI (CIM) property value; filled by the WMI issue.
package com.belbeno.net.wmi.cim.codec;

public class CimEncodedValue
{
	private static final String TODO = "CimEncodedValue: filled by the WMI stand-in (wmi.txt)";

	public String getCimTypeString()
	{
		throw new UnsupportedOperationException(TODO);
	}

	public long getCimTypeUInt32()
	{
		throw new UnsupportedOperationException(TODO);
	}
}
