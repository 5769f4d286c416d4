// Stand-in for the scan engine's formatting log sink interface (host code, not part of the plug-ins).
package com.belbeno.log;

public interface IScannerLogSink extends ILogSink
{
	void info(String format, Object... args);

	void error(String format, Object... args);
}
