// Stand-in for the scan engine's Windows group seen over CIFS; filled by the users and groups issue.
package com.belbeno.net.cifs;

public class CifsGroup
{
	private CifsGroup()
	{
		throw new UnsupportedOperationException("CifsGroup: filled by the users and groups stand-in (groups.txt)");
	}
}
