// Stand-in for the scan engine's system patch interface (host code, not part of the plug-ins).
package com.belbeno.fingerprint.system;

public interface ISystemPatch
{
	String getId();

	String getPatchType();

	boolean isActive();

	/** Patches without a description keep this default. */
	default String getDescription()
	{
		return null;
	}
}
