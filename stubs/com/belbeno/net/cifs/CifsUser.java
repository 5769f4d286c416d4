// Stand-in for the scan engine's Windows user seen over CIFS; filled by the users and groups issue.
package com.belbeno.net.cifs;

public class CifsUser
{
	private CifsUser()
	{
		throw new UnsupportedOperationException("CifsUser: filled by the users and groups stand-in (groups.txt)");
	}
}
