// Stand-in for the scan engine's remote file handle (host code, not part of the plug-ins).
package com.belbeno.io;

public interface IFile
{
	/** The full Windows path, drive included, e.g. C:\Windows\system32\a.dll. */
	String getFullName();

	/** The last part of the path. */
	String getName();
}
