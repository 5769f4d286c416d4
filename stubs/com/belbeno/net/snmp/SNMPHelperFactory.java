// Stand-in for the scan engine's SNMP client factory; filled by the SNMP issue.
package com.belbeno.net.snmp;

import com.belbeno.auth.ICredentials;

public class SNMPHelperFactory
{
	public ISNMPHelper createSNMPHelper(ICredentials credentials)
	{
		throw new UnsupportedOperationException("SNMPHelperFactory: filled by the SNMP stand-in (snmp4j)");
	}
}
