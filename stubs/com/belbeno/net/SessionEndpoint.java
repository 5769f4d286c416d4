// Stand-in for the scan engine's service endpoint (a host, a port and an IP protocol number).
package com.belbeno.net;

public class SessionEndpoint implements ISessionEndpoint
{
	private final INetworkNode m_node;
	private final int m_port;
	private final int m_protocol;

	public SessionEndpoint(INetworkNode node, int port, int protocol)
	{
		m_node = node;
		m_port = port;
		m_protocol = protocol;
	}

	@Override
	public INetworkNode getNetworkNode()
	{
		return m_node;
	}

	@Override
	public int getPort()
	{
		return m_port;
	}

	@Override
	public String toString()
	{
		return m_node + ":" + m_port + (m_protocol == 17 ? "/udp" : "/tcp");
	}
}
