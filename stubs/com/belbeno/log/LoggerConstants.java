// Stand-in for the scan engine's logger names (host code, not part of the plug-ins).
package com.belbeno.log;

public interface LoggerConstants
{
	String DEFAULT_LOGGER = "com.belbeno";
}
