// Stand-in for the scan engine's system architecture names (host code, not part of the plug-ins).
package com.belbeno.fingerprint.system;

public interface IArchitectureConstants
{
	String UNKNOWN = "Unknown";
}
