// Stand-in for the scan engine's data collector: prints one line for each finding and keeps the properties and node services it is handed.
package com.belbeno.collector.framework;

import com.belbeno.auth.ICredentials;
import com.belbeno.config.Configuration;
import com.belbeno.fingerprint.software.ISoftwareFingerprint;
import com.belbeno.fingerprint.software.SoftwareFingerprint;
import com.belbeno.fingerprint.system.ISystemPatch;
import com.belbeno.fingerprint.system.SystemFingerprint;
import com.belbeno.log.ILogSink;
import com.belbeno.net.INetworkNode;
import com.belbeno.net.IService;
import com.belbeno.net.ISessionEndpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jess.Rete;

public class JessDataCollector implements IDataCollector
{
	private final Map<String, String> m_properties = new HashMap<>();
	private final List<IService> m_nodeServices = new ArrayList<>();

	/** The rule engine is not rebuilt here: findings are kept in this collector instead. */
	public JessDataCollector(Rete rete)
	{
	}

	private boolean keep(String kind, Object where, Object what)
	{
		if (what == null)
			return false;
		System.out.println("saved " + kind + " [" + where + "]: " + what);
		return true;
	}

	/** The engine hands out the credentials configured for the scan: none here unless a subclass gives them. */
	@Override
	public List<ICredentials> getCredentialsForEndpointService(ISessionEndpoint endpoint, String service, ILogSink log)
	{
		return new ArrayList<>();
	}

	@Override
	public boolean createNodeService(ISessionEndpoint endpoint, IService service, String name, ILogSink log)
	{
		if (!keep("node service", endpoint, service == null ? null : name))
			return false;
		m_nodeServices.add(service);
		return true;
	}

	@Override
	public boolean saveSoftwareFingerprint(INetworkNode node, SoftwareFingerprint fingerprint, String source, ILogSink log)
	{
		return keep("software fingerprint", node + " " + source, fingerprint);
	}

	@Override
	public boolean saveSoftwareComponent(INetworkNode node, SoftwareFingerprint component, ISoftwareFingerprint parent, String source, ILogSink log)
	{
		return keep("software component", node + " " + source + " of " + parent, component);
	}

	@Override
	public boolean saveSoftwareProperty(INetworkNode node, SoftwareFingerprint fingerprint, String name, String value, ILogSink log)
	{
		if (!keep("software property", node + " " + fingerprint, value == null ? null : name + "=" + value))
			return false;
		m_properties.put(node + "|" + fingerprint + "|" + name, value);
		return true;
	}

	@Override
	public String getSoftwareProperty(INetworkNode node, SoftwareFingerprint fingerprint, String name, ILogSink log)
	{
		return m_properties.get(node + "|" + fingerprint + "|" + name);
	}

	@Override
	public boolean saveSystemFingerprint(ISessionEndpoint endpoint, SystemFingerprint fingerprint, String source, ILogSink log)
	{
		return keep("system fingerprint", endpoint + " " + source, fingerprint);
	}

	@Override
	public boolean saveSystemConfiguration(ISessionEndpoint endpoint, Configuration configuration, ILogSink log)
	{
		return keep("system configuration", endpoint, configuration);
	}

	@Override
	public boolean saveSystemPatch(INetworkNode node, ISystemPatch patch, ILogSink log)
	{
		return keep("system patch", node, patch == null ? null
			: "id=" + patch.getId() + ", type=" + patch.getPatchType() + ", active=" + patch.isActive() + ", description=" + patch.getDescription());
	}
}
