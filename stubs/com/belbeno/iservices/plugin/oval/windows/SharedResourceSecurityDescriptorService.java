// Stand-in for the scan engine's share security descriptor reader; filled by the share permissions issue.
package com.belbeno.iservices.plugin.oval.windows;

import com.belbeno.net.cifs.CifsShare;
import com.belbeno.winacl.IWinSD;

import java.io.IOException;

public class SharedResourceSecurityDescriptorService
{
	public IWinSD getShareSecurity(CifsShare share) throws IOException
	{
		throw new UnsupportedOperationException("SharedResourceSecurityDescriptorService: filled by the share permissions stand-in (shares.txt)");
	}
}
