// Stand-in for the scan engine's log sink that forwards to an SLF4J logger.
package com.belbeno.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogSinkSLF4JAdapter implements ILogSink
{
	private final Logger m_logger;

	public LogSinkSLF4JAdapter(String loggerName)
	{
		m_logger = LoggerFactory.getLogger(loggerName);
	}

	@Override
	public void log(String message)
	{
		m_logger.info(message);
	}

	@Override
	public void log(long level, String message)
	{
		log(level, null, message, null);
	}

	@Override
	public void log(long level, String source, String message)
	{
		log(level, source, message, null);
	}

	@Override
	public void log(long level, String source, String message, Throwable error)
	{
		String text = source == null ? message : source + ": " + message;
		if (level <= 131072L)
			m_logger.error(text, error);
		else if (level <= 262144L)
			m_logger.warn(text, error);
		else if (level <= 524288L)
			m_logger.info(text, error);
		else
			m_logger.debug(text, error);
	}
}
