// Stand-in for the scan engine's process list read from the registry; filled by the Windows target issue.
package com.belbeno.winreg;

import com.belbeno.process.OSProcess;

import java.util.List;

public class WindowsRegistryUtils
{
	public static List<OSProcess> getProcessList(IWindowsRegistryService registry) throws RegistryException
	{
		throw new UnsupportedOperationException("WindowsRegistryUtils.getProcessList: filled by the Windows target stand-in");
	}
}
