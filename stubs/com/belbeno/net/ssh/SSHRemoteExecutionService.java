// Stand-in for the scan engine's command execution over SSH; filled by the Unix targets issue.
package com.belbeno.net.ssh;

import com.belbeno.net.IRemoteExecutionResult;
import com.belbeno.net.IRemoteExecutionService;

import java.io.IOException;

public class SSHRemoteExecutionService implements IRemoteExecutionService
{
	private static final String TODO = "SSHRemoteExecutionService: filled by the SSH stand-in (JSch)";

	public SSHRemoteExecutionService(SSHClient client)
	{
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public IRemoteExecutionResult executeCommand(String command) throws IOException
	{
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public IRemoteExecutionResult executeCommand(String command, int timeout) throws IOException
	{
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public boolean isOutputReturned()
	{
		throw new UnsupportedOperationException(TODO);
	}
}
