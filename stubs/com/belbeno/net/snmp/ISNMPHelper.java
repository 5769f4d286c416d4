// Stand-in for the scan engine's SNMP client interface.
package com.belbeno.net.snmp;

import com.belbeno.auth.ICredentials;
import com.belbeno.net.ISessionEndpoint;

import java.io.IOException;
import java.util.Set;

public interface ISNMPHelper
{
	/** The object's binding, or null when the agent has no such object. */
	SNMPVariableBinding getValueForOid(ISessionEndpoint endpoint, String oid, ICredentials credentials) throws IOException;

	/** Every binding under the OID. */
	Set<SNMPVariableBinding> walkOidRange(ISessionEndpoint endpoint, String oid, ICredentials credentials) throws IOException;
}
