// Stand-in for the scan engine's registry over CIFS: the target's registry.reg.
package com.belbeno.net.cifs;

import com.belbeno.winreg.RegistryFile;

import java.io.IOException;

public class CifsRegistry extends RegistryFile
{
	public CifsRegistry(ICifsConnection connection) throws IOException
	{
		super(((CifsConnection) connection).getFolder().resolve("registry.reg"));
	}
}
