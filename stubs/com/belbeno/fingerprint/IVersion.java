// Stand-in for the scan engine's version interface (host code, not part of the plug-ins).
package com.belbeno.fingerprint;

public interface IVersion extends Comparable<IVersion>
{
	String getVersionString();
}
