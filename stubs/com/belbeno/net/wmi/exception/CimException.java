// Stand-in for the scan engine's exception for a malformed CIM value.
package com.belbeno.net.wmi.exception;

@SuppressWarnings("serial")
public class CimException extends Exception
{
	public CimException(String message)
	{
		super(message);
	}
}
