// Stand-in for the scan engine's Windows service control manager interface.
package com.belbeno.windows.api;

import com.belbeno.windows.exception.WindowsServiceControlException;
import com.belbeno.windows.messages.ChangeServiceConfigMessage;
import com.belbeno.windows.ndr.ServiceConfig;
import com.belbeno.windows.ndr.ServiceStatus;
import com.belbeno.windows.wmi.AssetConnection;
import com.belbeno.windows.wmi.WindowsAsset;
import com.belbeno.windows.wmi.WindowsService;

public interface IServiceControlManager
{
	AssetConnection getConnection(WindowsAsset asset) throws WindowsServiceControlException;

	/** Tolerates a connection that is already closed. */
	void disconnect(AssetConnection connection) throws WindowsServiceControlException;

	ServiceStatus queryServiceStatus(AssetConnection connection, WindowsService service) throws WindowsServiceControlException;

	ServiceConfig queryServiceConfig(AssetConnection connection, WindowsService service) throws WindowsServiceControlException;

	void changeServiceConfig(AssetConnection connection, WindowsService service, ChangeServiceConfigMessage change) throws WindowsServiceControlException;

	void startService(AssetConnection connection, WindowsService service) throws WindowsServiceControlException;

	void stopService(AssetConnection connection, WindowsService service) throws WindowsServiceControlException;
}
