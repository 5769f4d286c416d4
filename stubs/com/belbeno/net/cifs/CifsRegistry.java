// Stand-in for the scan engine's registry over CIFS; filled by the Windows target issue.
package com.belbeno.net.cifs;

import com.belbeno.winreg.IRegistryKey;
import com.belbeno.winreg.IRegistryValue;
import com.belbeno.winreg.IWindowsRegistryService;
import com.belbeno.winreg.RegistryException;

import java.util.Iterator;

public class CifsRegistry implements IWindowsRegistryService
{
	private static final String TODO = "CifsRegistry: filled by the Windows target stand-in (registry.reg)";

	public CifsRegistry(ICifsConnection connection)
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
