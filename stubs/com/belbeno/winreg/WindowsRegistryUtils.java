// Stand-in for the scan engine's process list read from the registry's performance data.
package com.belbeno.winreg;

import com.belbeno.process.OSProcess;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WindowsRegistryUtils
{
	private static final IRegistryKey PROCESSES = RegistryUtils.parseRegistryKey("HKEY_PERFORMANCE_DATA\\Process");

	/** Each subkey of HKEY_PERFORMANCE_DATA\Process is a process, with dwords "ID Process" and "Creating Process ID". */
	public static List<OSProcess> getProcessList(IWindowsRegistryService registry) throws RegistryException
	{
		List<OSProcess> processes = new ArrayList<>();
		for (Iterator<String> names = registry.getSubKeyNames(PROCESSES); names.hasNext(); )
		{
			String name = names.next();
			IRegistryKey key = RegistryUtils.parseRegistryKey(PROCESSES, name);
			OSProcess process = new OSProcess();
			process.setProperty("name", name);
			process.setProperty("pid", Integer.toUnsignedLong(registry.getValue(key, "ID Process").getIntValue()));
			process.setProperty("ppid", Integer.toUnsignedLong(registry.getValue(key, "Creating Process ID").getIntValue()));
			processes.add(process);
		}
		return processes;
	}
}
