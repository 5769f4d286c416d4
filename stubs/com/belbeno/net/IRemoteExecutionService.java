// Stand-in for the scan engine's remote command execution service.
package com.belbeno.net;

import java.io.IOException;

public interface IRemoteExecutionService
{
	IRemoteExecutionResult executeCommand(String command) throws IOException;

	/** @param timeout the time limit in milliseconds */
	IRemoteExecutionResult executeCommand(String command, int timeout) throws IOException;

	boolean isOutputReturned();
}
