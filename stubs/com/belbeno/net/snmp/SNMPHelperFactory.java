// Stand-in for the scan engine's SNMP client factory: SNMP v2c over UDP with snmp4j, community = the password.
package com.belbeno.net.snmp;

import com.belbeno.auth.ICredentials;
import com.belbeno.auth.UserCredentials;
import com.belbeno.net.ISessionEndpoint;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TreeEvent;
import org.snmp4j.util.TreeUtils;

public class SNMPHelperFactory
{
	public ISNMPHelper createSNMPHelper(ICredentials credentials)
	{
		return new Snmp4jHelper(((UserCredentials) credentials).getPassword());
	}

	private static final class Snmp4jHelper implements ISNMPHelper
	{
		private final String m_community;

		Snmp4jHelper(String community)
		{
			m_community = community;
		}

		private CommunityTarget<UdpAddress> target(ISessionEndpoint endpoint) throws IOException
		{
			InetAddress address = InetAddress.getByName(endpoint.getNetworkNode().getAddress().toString());
			CommunityTarget<UdpAddress> target = new CommunityTarget<>(new UdpAddress(address, endpoint.getPort()), new OctetString(m_community));
			target.setVersion(SnmpConstants.version2c);
			target.setTimeout(2000);
			target.setRetries(1);
			return target;
		}

		@Override
		public SNMPVariableBinding getValueForOid(ISessionEndpoint endpoint, String oid, ICredentials credentials) throws IOException
		{
			try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping()))
			{
				snmp.listen();
				PDU request = new PDU();
				request.setType(PDU.GET);
				request.add(new VariableBinding(new OID(oid)));
				ResponseEvent<UdpAddress> event = snmp.send(request, target(endpoint));
				PDU response = event.getResponse();
				if (response == null)
					throw new IOException("No SNMP answer from " + endpoint);
				if (response.getErrorStatus() != PDU.noError)
					throw new IOException("SNMP error from " + endpoint + ": " + response.getErrorStatusText());
				VariableBinding binding = response.get(0);
				return binding.getVariable().isException() ? null : toBinding(binding);
			}
		}

		@Override
		public Set<SNMPVariableBinding> walkOidRange(ISessionEndpoint endpoint, String oid, ICredentials credentials) throws IOException
		{
			try (Snmp snmp = new Snmp(new DefaultUdpTransportMapping()))
			{
				snmp.listen();
				Set<SNMPVariableBinding> bindings = new HashSet<>();
				for (TreeEvent event : new TreeUtils(snmp, new DefaultPDUFactory(PDU.GETNEXT)).getSubtree(target(endpoint), new OID(oid)))
				{
					if (event.isError())
						throw new IOException("SNMP walk of " + oid + " failed: " + event.getErrorMessage());
					for (VariableBinding binding : event.getVariableBindings())
						bindings.add(toBinding(binding));
				}
				return bindings;
			}
		}

		private static SNMPVariableBinding toBinding(VariableBinding binding)
		{
			return new SNMPVariableBinding(binding.getOid().toDottedString(), binding.getVariable().toString());
		}
	}
}
