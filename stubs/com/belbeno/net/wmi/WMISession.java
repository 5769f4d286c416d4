// Stand-in for the scan engine's WMI session to a Windows host: opens the target folder <belbeno.targets>/<address>/.
package com.belbeno.net.wmi;

import com.belbeno.net.wmi.exception.WMIException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class WMISession
{
	private Path m_folder;

	/** Credentials are taken as given; a host without a target folder fails as a refused session. */
	public WMISession(String address, String domain, String user, String password) throws WMIException
	{
		String targets = System.getProperty("belbeno.targets");
		if (targets == null || !Files.isDirectory(Paths.get(targets, address)))
			throw new WMIException("Cannot open a WMI session to " + address + ": no target folder under belbeno.targets (" + targets + ")");
		m_folder = Paths.get(targets, address);
	}

	public Path getFolder() throws WMIException
	{
		if (m_folder == null)
			throw new WMIException("The WMI session is closed");
		return m_folder;
	}

	public void close()
	{
		m_folder = null;
	}
}
