// Stand-in for the scan engine's software family names (host code, not part of the plug-ins).
package com.belbeno.fingerprint.software;

public interface IFamilyConstants
{
	String UNKNOWN = "Unknown";
}
