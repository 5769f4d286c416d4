// Stand-in for the scan engine's Windows registry value.
package com.belbeno.winreg;

public interface IRegistryValue
{
	/** Text as stored; a dword as decimal text; RegistryException for a type with no text form. */
	String getStringValue() throws RegistryException;

	int getIntValue() throws RegistryException;
}
