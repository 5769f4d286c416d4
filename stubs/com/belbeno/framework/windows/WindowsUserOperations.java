// Stand-in for the scan engine's Windows group membership walk; filled by the users and groups issue.
package com.belbeno.framework.windows;

import com.belbeno.net.cifs.CifsGroup;
import com.belbeno.net.cifs.CifsUser;
import com.belbeno.net.cifs.ICifsUserAndGroupDirectory;
import com.belbeno.winacl.SIDParseException;

import java.io.IOException;
import java.util.Set;

public class WindowsUserOperations
{
	public static void getForwardGroupUserMembership(ICifsUserAndGroupDirectory directory, CifsGroup group, Set<CifsUser> members, boolean recursive) throws IOException, SIDParseException
	{
		throw new UnsupportedOperationException("WindowsUserOperations: filled by the users and groups stand-in (groups.txt)");
	}
}
