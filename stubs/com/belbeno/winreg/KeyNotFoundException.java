// Stand-in for the scan engine's exception for a registry key that does not exist.
package com.belbeno.winreg;

@SuppressWarnings("serial")
public class KeyNotFoundException extends RegistryException
{
	public KeyNotFoundException(String keyName)
	{
		super(keyName);
	}
}
