// Stand-in for the scan engine's Unix command helpers; filled by the Unix targets issue.
package com.belbeno.net.unix;

import com.belbeno.io.LineInputStream;
import com.belbeno.log.ILogSink;
import com.belbeno.net.IRemoteExecutionService;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class UnixUtils
{
	private static final String TODO = "UnixUtils: filled by the Unix targets stand-in";

	public static LineInputStream execCommand(IRemoteExecutionService service, String command, int a, int b) throws IOException
	{
		throw new UnsupportedOperationException(TODO);
	}

	public static Map<String, List<String>> findPaths(IRemoteExecutionService service, String searchPath, List<String> names, ILogSink log) throws IOException
	{
		throw new UnsupportedOperationException(TODO);
	}
}
