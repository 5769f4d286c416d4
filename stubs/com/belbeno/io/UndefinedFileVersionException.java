// Stand-in for the scan engine's exception for a file without version information.
package com.belbeno.io;

@SuppressWarnings("serial")
public class UndefinedFileVersionException extends Exception
{
	public UndefinedFileVersionException(String message)
	{
		super(message);
	}
}
