// Stand-in for the scan engine's SSH client; filled by the Unix targets issue.
package com.belbeno.net.ssh;

import com.belbeno.auth.ICredentials;
import com.belbeno.log.ILogSink;
import com.belbeno.net.ISessionEndpoint;

public class SSHClient
{
	public SSHClient(ISessionEndpoint endpoint, ICredentials credentials, boolean checkHostKey, ILogSink log)
	{
		throw new UnsupportedOperationException("SSHClient: filled by the SSH stand-in (JSch)");
	}
}
