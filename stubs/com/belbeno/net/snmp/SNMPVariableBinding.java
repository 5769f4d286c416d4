// Stand-in for the scan engine's SNMP variable binding; filled by the SNMP issue.
package com.belbeno.net.snmp;

public class SNMPVariableBinding
{
	private static final String TODO = "SNMPVariableBinding: filled by the SNMP stand-in (snmp4j)";

	public String getOid()
	{
		throw new UnsupportedOperationException(TODO);
	}

	public String getValue()
	{
		throw new UnsupportedOperationException(TODO);
	}

	public Integer getValueAsInt()
	{
		throw new UnsupportedOperationException(TODO);
	}
}
