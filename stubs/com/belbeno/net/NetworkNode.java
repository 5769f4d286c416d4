// Stand-in for the scan engine's scanned host (host code, not part of the plug-ins).
package com.belbeno.net;

public class NetworkNode implements INetworkNode
{
	private final String m_address;

	public NetworkNode(String address)
	{
		m_address = address;
	}

	@Override
	public String getAddress()
	{
		return m_address;
	}

	@Override
	public String toString()
	{
		return m_address;
	}
}
