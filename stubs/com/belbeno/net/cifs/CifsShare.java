// Stand-in for the scan engine's Windows file share seen over CIFS; filled by the share permissions issue.
package com.belbeno.net.cifs;

public class CifsShare
{
	public String getName()
	{
		throw new UnsupportedOperationException("CifsShare: filled by the share permissions stand-in (shares.txt)");
	}
}
