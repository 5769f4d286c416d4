// Stand-in for the scan engine's registry over WMI; filled by the WMI issue.
package com.belbeno.net.wmi;

import com.belbeno.winreg.IRegistryKey;
import com.belbeno.winreg.IRegistryValue;
import com.belbeno.winreg.IWindowsRegistryService;
import com.belbeno.winreg.RegistryException;

import java.util.Iterator;

public class WMIRegistryService implements IWindowsRegistryService
{
	private static final String TODO = "WMIRegistryService: filled by the WMI stand-in (registry.reg)";

	public WMIRegistryService(WMISession session)
	{
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public boolean canEnumKeys()
	{
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public boolean canEnumValues()
	{
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public boolean doesKeyExist(IRegistryKey key) throws RegistryException
	{
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public boolean doesValueExist(IRegistryKey key, String name) throws RegistryException
	{
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public IRegistryValue getValue(IRegistryKey key, String name) throws RegistryException
	{
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public Iterator<String> getSubKeyNames(IRegistryKey key) throws RegistryException
	{
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public Iterator<String> getValueNames(IRegistryKey key) throws RegistryException
	{
		throw new UnsupportedOperationException(TODO);
	}
}
