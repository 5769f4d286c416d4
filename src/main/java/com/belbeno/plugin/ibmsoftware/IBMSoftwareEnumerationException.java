package com.belbeno.plugin.ibmsoftware;

/**
 * Checked exception for failures while reading imcl output or saving its fingerprints.
 */
public class IBMSoftwareEnumerationException extends Exception
{
	/**
	 * Constructor
	 * @param message
	 * @param cause
	 */
	public IBMSoftwareEnumerationException(String message, Throwable cause)
	{
		super(message, cause);
	}
	
	/**
	 * Constructor
	 * @param message
	 */
	public IBMSoftwareEnumerationException(String message)
	{
		super(message);
	}
}
