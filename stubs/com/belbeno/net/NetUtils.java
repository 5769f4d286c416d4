// Stand-in for the scan engine's address helpers (host code, not part of the plug-ins).
package com.belbeno.net;

public class NetUtils
{
	/** Keeps the address or name as typed, with no name lookup. */
	public static String parseAddress(String address)
	{
		return address.trim();
	}
}
