// Stand-in for the scan engine's service endpoint (a host, a port and a protocol).
package com.belbeno.net;

public interface ISessionEndpoint
{
	INetworkNode getNetworkNode();

	int getPort();
}
