// Stand-in for the scan engine's Windows service control manager; filled by the service control issue.
package com.belbeno.windows.workflow;

import com.belbeno.windows.api.IServiceControlManager;
import com.belbeno.windows.exception.WindowsServiceControlException;
import com.belbeno.windows.messages.ChangeServiceConfigMessage;
import com.belbeno.windows.ndr.ServiceConfig;
import com.belbeno.windows.ndr.ServiceStatus;
import com.belbeno.windows.wmi.AssetConnection;
import com.belbeno.windows.wmi.WindowsAsset;
import com.belbeno.windows.wmi.WindowsService;

public class ServiceControlManager implements IServiceControlManager
{
	private static final String TODO = "ServiceControlManager: filled by the service control stand-in (services.txt)";

	@Override
	public AssetConnection getConnection(WindowsAsset asset) throws WindowsServiceControlException
	{
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public void disconnect(AssetConnection connection) throws WindowsServiceControlException
	{
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public ServiceStatus queryServiceStatus(AssetConnection connection, WindowsService service) throws WindowsServiceControlException
	{
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public ServiceConfig queryServiceConfig(AssetConnection connection, WindowsService service) throws WindowsServiceControlException
	{
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public void changeServiceConfig(AssetConnection connection, WindowsService service, ChangeServiceConfigMessage change) throws WindowsServiceControlException
	{
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public void startService(AssetConnection connection, WindowsService service) throws WindowsServiceControlException
	{
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public void stopService(AssetConnection connection, WindowsService service) throws WindowsServiceControlException
	{
		throw new UnsupportedOperationException(TODO);
	}
}
