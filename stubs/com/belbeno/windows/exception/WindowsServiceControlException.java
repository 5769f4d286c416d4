// Stand-in for the scan engine's Windows service control exception.
package com.belbeno.windows.exception;

@SuppressWarnings("serial")
public class WindowsServiceControlException extends Exception
{
	public WindowsServiceControlException(String message)
	{
		super(message);
	}
}
