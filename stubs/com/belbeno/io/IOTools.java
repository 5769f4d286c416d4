// Stand-in for the scan engine's stream helpers (host code, not part of the plug-ins).
package com.belbeno.io;

import java.io.IOException;
import java.io.InputStream;

public class IOTools
{
	/** Closes the stream, if any, and ignores a failure to close. */
	public static void closeStream(InputStream stream)
	{
		if (stream == null)
			return;
		try
		{
			stream.close();
		}
		catch (IOException e)
		{
			// nothing more can be done with a stream that fails to close
		}
	}
}
