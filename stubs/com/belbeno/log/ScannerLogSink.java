// Stand-in for the scan engine's log sink wrapper with {} placeholders and a message prefix.
package com.belbeno.log;

public class ScannerLogSink implements IScannerLogSink
{
	private final ILogSink m_sink;
	private final String m_prefix;

	public ScannerLogSink(ILogSink sink)
	{
		this(sink, "");
	}

	public ScannerLogSink(ILogSink sink, String prefix)
	{
		m_sink = sink;
		m_prefix = prefix;
	}

	public static String prefix(String name)
	{
		return "[" + name + "] ";
	}

	/** Replaces each {} in turn with the next argument; arguments left over are dropped. */
	static String format(String format, Object... args)
	{
		StringBuilder text = new StringBuilder();
		int from = 0;
		int next = 0;
		int at;
		while (next < args.length && (at = format.indexOf("{}", from)) >= 0)
		{
			text.append(format, from, at).append(args[next++]);
			from = at + 2;
		}
		return text.append(format.substring(from)).toString();
	}

	public void debug(String format, Object... args)
	{
		m_sink.log(1048576L, m_prefix + format(format, args));
	}

	@Override
	public void info(String format, Object... args)
	{
		m_sink.log(524288L, m_prefix + format(format, args));
	}

	@Override
	public void error(String format, Object... args)
	{
		m_sink.log(131072L, m_prefix + format(format, args));
	}

	@Override
	public void log(String message)
	{
		m_sink.log(m_prefix + message);
	}

	@Override
	public void log(long level, String message)
	{
		m_sink.log(level, m_prefix + message);
	}

	@Override
	public void log(long level, String source, String message)
	{
		m_sink.log(level, source, m_prefix + message);
	}

	@Override
	public void log(long level, String source, String message, Throwable error)
	{
		m_sink.log(level, source, m_prefix + message, error);
	}
}
