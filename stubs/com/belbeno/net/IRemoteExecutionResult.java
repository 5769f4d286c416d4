// Stand-in for the scan engine's result of a command run on a remote host.
package com.belbeno.net;

import java.io.IOException;
import java.io.InputStream;

public interface IRemoteExecutionResult
{
	boolean isSuccessful() throws IOException;

	int getReturnCode() throws IOException;

	boolean hasStdOutput() throws IOException;

	InputStream getStdOutput() throws IOException;

	boolean hasStdError() throws IOException;

	InputStream getStdError() throws IOException;

	/** Safe to call more than once. */
	void close();
}
