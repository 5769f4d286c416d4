// Stand-in for the scan engine's console log sink: prints every message with its level.
package com.belbeno.log;

import java.io.PrintStream;

public class PrintStreamLogSink implements ILogSink
{
	private final PrintStream m_out;

	private PrintStreamLogSink(PrintStream out)
	{
		m_out = out;
	}

	public static PrintStreamLogSink systemOutSink()
	{
		return new PrintStreamLogSink(System.out);
	}

	static String levelName(long level)
	{
		if (level == 131072L)
			return "ERROR";
		if (level == 262144L)
			return "WARN";
		if (level == 524288L)
			return "INFO";
		if (level == 1048576L)
			return "DEBUG";
		return "LEVEL " + level;
	}

	@Override
	public void log(String message)
	{
		m_out.println(message);
	}

	@Override
	public void log(long level, String message)
	{
		m_out.println("[" + levelName(level) + "] " + message);
	}

	@Override
	public void log(long level, String source, String message)
	{
		m_out.println("[" + levelName(level) + "] " + (source == null ? "" : source + ": ") + message);
	}

	@Override
	public void log(long level, String source, String message, Throwable error)
	{
		log(level, source, message + (error == null ? "" : " (" + error + ")"));
	}
}
