// Stand-in for the scan engine's Windows registry key name; toString() is the full name.
package com.belbeno.winreg;

public interface IRegistryKey
{
	/** HIVE\path, e.g. HKEY_LOCAL_MACHINE\SOFTWARE\Microsoft. */
	String getFullName();
}
