// Stand-in for the scan engine's Unix command helpers: find by file name, and a command's output as lines.
package com.belbeno.net.unix;

import com.belbeno.io.LineInputStream;
import com.belbeno.log.ILogSink;
import com.belbeno.net.IRemoteExecutionResult;
import com.belbeno.net.IRemoteExecutionService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnixUtils
{
	/**
	 * The command's standard output as lines, or null when there is none.
	 *
	 * @param attempts how often the command is tried when it cannot be run
	 * @param timeout the time limit in milliseconds; below 0 for none
	 */
	public static LineInputStream execCommand(IRemoteExecutionService service, String command, int attempts, int timeout) throws IOException
	{
		IOException failure = null;
		for (int attempt = 0; attempt < Math.max(1, attempts); attempt++)
		{
			try
			{
				IRemoteExecutionResult result = timeout < 0 ? service.executeCommand(command) : service.executeCommand(command, timeout);
				return result.hasStdOutput() ? new LineInputStream(result.getStdOutput()) : null;
			}
			catch (IOException e)
			{
				failure = e;
			}
		}
		throw failure;
	}

	/** File name to the paths of the files of that name under the search path; empty when there are none. */
	public static Map<String, List<String>> findPaths(IRemoteExecutionService service, String searchPath, List<String> names, ILogSink log) throws IOException
	{
		StringBuilder command = new StringBuilder("find ").append(quote(searchPath)).append(" \\(");
		for (int i = 0; i < names.size(); i++)
			command.append(i == 0 ? "" : " -o").append(" -name ").append(quote(names.get(i)));
		command.append(" \\) -print 2>/dev/null");
		log.log(1048576L, "Looking for files: " + command);
		Map<String, List<String>> paths = new HashMap<>();
		try (LineInputStream lines = execCommand(service, command.toString(), 1, -1))
		{
			String path;
			while (lines != null && (path = lines.readLine()) != null)
				paths.computeIfAbsent(path.substring(path.lastIndexOf('/') + 1), name -> new ArrayList<>()).add(path);
		}
		return paths;
	}

	private static String quote(String value)
	{
		return "'" + value.replace("'", "'\\''") + "'";
	}
}
