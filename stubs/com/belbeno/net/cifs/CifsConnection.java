// Stand-in for the scan engine's CIFS (SMB) connection; filled by the Windows target issue.
package com.belbeno.net.cifs;

import java.io.IOException;

public class CifsConnection implements ICifsConnection
{
	public static CifsConnection connect(String host, String domain, String user, String password) throws IOException
	{
		throw new UnsupportedOperationException("CifsConnection.connect: filled by the Windows target stand-in");
	}
}
