// Stand-in for the scan engine's log sink interface (host code, not part of the plug-ins).
package com.belbeno.log;

/** Levels: 131072 error, 262144 warning, 524288 info, 1048576 debug. */
public interface ILogSink
{
	void log(String message);

	void log(long level, String message);

	void log(long level, String source, String message);

	void log(long level, String source, String message, Throwable error);
}
