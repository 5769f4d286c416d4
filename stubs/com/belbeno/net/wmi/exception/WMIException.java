// Stand-in for the scan engine's WMI exception.
package com.belbeno.net.wmi.exception;

@SuppressWarnings("serial")
public class WMIException extends Exception
{
	public WMIException(String message)
	{
		super(message);
	}
}
