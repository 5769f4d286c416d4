// Stand-in for the scan engine's software class names (host code, not part of the plug-ins).
package com.belbeno.fingerprint.software;

public interface IClassConstants
{
	String UNKNOWN = "Unknown";
}
