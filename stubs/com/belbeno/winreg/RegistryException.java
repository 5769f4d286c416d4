// Stand-in for the scan engine's Windows registry exception.
package com.belbeno.winreg;

@SuppressWarnings("serial")
public class RegistryException extends Exception
{
	public RegistryException(String message)
	{
		super(message);
	}
}
