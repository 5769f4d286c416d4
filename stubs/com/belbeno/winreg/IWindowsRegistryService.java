// Stand-in for the scan engine's Windows registry reading service.
package com.belbeno.winreg;

import java.util.Iterator;

public interface IWindowsRegistryService
{
	boolean canEnumKeys();

	boolean canEnumValues();

	/** False, not an exception, for a missing key. */
	boolean doesKeyExist(IRegistryKey key) throws RegistryException;

	/** The value name "" is the key's default value. */
	boolean doesValueExist(IRegistryKey key, String name) throws RegistryException;

	/** KeyNotFoundException for a missing key, RegistryException for a missing value. */
	IRegistryValue getValue(IRegistryKey key, String name) throws RegistryException;

	/** The names (not paths) of the key's subkeys, in stored order. */
	Iterator<String> getSubKeyNames(IRegistryKey key) throws RegistryException;

	Iterator<String> getValueNames(IRegistryKey key) throws RegistryException;
}
