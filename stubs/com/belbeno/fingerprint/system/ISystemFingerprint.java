// Stand-in for the scan engine's system (operating system or device) fingerprint interface.
package com.belbeno.fingerprint.system;

import com.belbeno.fingerprint.IVersion;

public interface ISystemFingerprint
{
	String getVendor();

	String getProduct();

	IVersion getVersion();
}
