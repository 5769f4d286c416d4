// Stand-in for the scan engine's software fingerprint interface (host code, not part of the plug-ins).
package com.belbeno.fingerprint.software;

public interface ISoftwareFingerprint
{
}
