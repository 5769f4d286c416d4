// Stand-in for the scan engine's scanned host (host code, not part of the plug-ins).
package com.belbeno.net;

public interface INetworkNode
{
	/** The address or host name as typed; its toString() gives it back bare. */
	Object getAddress();
}
