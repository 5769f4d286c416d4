// Stand-in for the scan engine's data collector interface, where plug-ins hand their findings.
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

import java.util.List;

public interface IDataCollector
{
	List<ICredentials> getCredentialsForEndpointService(ISessionEndpoint endpoint, String service, ILogSink log);

	boolean createNodeService(ISessionEndpoint endpoint, IService service, String name, ILogSink log);

	boolean saveSoftwareFingerprint(INetworkNode node, SoftwareFingerprint fingerprint, String source, ILogSink log);

	boolean saveSoftwareComponent(INetworkNode node, SoftwareFingerprint component, ISoftwareFingerprint parent, String source, ILogSink log);

	boolean saveSoftwareProperty(INetworkNode node, SoftwareFingerprint fingerprint, String name, String value, ILogSink log);

	String getSoftwareProperty(INetworkNode node, SoftwareFingerprint fingerprint, String name, ILogSink log);

	boolean saveSystemFingerprint(ISessionEndpoint endpoint, SystemFingerprint fingerprint, String source, ILogSink log);

	boolean saveSystemConfiguration(ISessionEndpoint endpoint, Configuration configuration, ILogSink log);

	boolean saveSystemPatch(INetworkNode node, ISystemPatch patch, ILogSink log);
}
