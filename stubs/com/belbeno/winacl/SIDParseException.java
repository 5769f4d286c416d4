// Stand-in for the scan engine's exception for a malformed security identifier.
package com.belbeno.winacl;

@SuppressWarnings("serial")
public class SIDParseException extends Exception
{
	public SIDParseException(String message)
	{
		super(message);
	}
}
