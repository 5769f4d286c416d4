// Stand-in for the scan engine's registry over WMI: the target's registry.reg, read as CifsRegistry reads it.
package com.belbeno.net.wmi;

import com.belbeno.net.wmi.exception.WMIException;
import com.belbeno.winreg.RegistryFile;

import java.io.IOException;

public class WMIRegistryService extends RegistryFile
{
	public WMIRegistryService(WMISession session) throws WMIException, IOException
	{
		super(session.getFolder().resolve("registry.reg"));
	}
}
