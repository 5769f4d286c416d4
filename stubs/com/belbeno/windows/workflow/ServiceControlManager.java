// Stand-in for the scan engine's Windows service control manager: the target's services.txt, changed in memory for the run.
package com.belbeno.windows.workflow;

import com.belbeno.log.ILogSink;
import com.belbeno.windows.api.IServiceControlManager;
import com.belbeno.windows.enums.ServiceStartType;
import com.belbeno.windows.enums.ServiceStatusType;
import com.belbeno.windows.exception.WindowsServiceControlException;
import com.belbeno.windows.messages.ChangeServiceConfigMessage;
import com.belbeno.windows.ndr.ServiceConfig;
import com.belbeno.windows.ndr.ServiceStatus;
import com.belbeno.windows.wmi.AssetConnection;
import com.belbeno.windows.wmi.WindowsAsset;
import com.belbeno.windows.wmi.WindowsService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class ServiceControlManager implements IServiceControlManager
{
	private final ILogSink m_log;
	/** Address to service name to [state, start type], read once from services.txt. */
	private final Map<String, Map<String, Object[]>> m_targets = new HashMap<>();

	public ServiceControlManager(ILogSink log)
	{
		m_log = log;
	}

	@Override
	public AssetConnection getConnection(WindowsAsset asset) throws WindowsServiceControlException
	{
		Path services = Paths.get(System.getProperty("belbeno.targets", ""), asset.getAddress(), "services.txt");
		if (!m_targets.containsKey(asset.getAddress()))
		{
			Map<String, Object[]> table = new HashMap<>();
			try
			{
				for (String line : Files.readAllLines(services))
				{
					String[] fields = line.trim().split("\\s+");
					if (fields.length == 3)
						table.put(fields[0].toUpperCase(), new Object[] { ServiceStatusType.valueOf(fields[1]), ServiceStartType.valueOf(fields[2]) });
				}
			}
			catch (IOException | IllegalArgumentException e)
			{
				throw new WindowsServiceControlException("Cannot open the service control manager of " + asset.getAddress() + ": " + e);
			}
			m_targets.put(asset.getAddress(), table);
		}
		m_log.log(1048576L, "Connected to the service control manager of " + asset.getAddress());
		return new Connection(asset.getAddress());
	}

	@Override
	public void disconnect(AssetConnection connection)
	{
		((Connection) connection).m_open = false;
	}

	private Object[] service(AssetConnection connection, WindowsService service) throws WindowsServiceControlException
	{
		Connection open = (Connection) connection;
		if (!open.m_open)
			throw new WindowsServiceControlException("The connection to " + open.m_address + " is closed");
		Object[] entry = m_targets.get(open.m_address).get(service.getServiceName().toUpperCase());
		if (entry == null)
			throw new WindowsServiceControlException("No service " + service.getServiceName() + " on " + open.m_address);
		return entry;
	}

	private void change(AssetConnection connection, WindowsService service, int field, Object value) throws WindowsServiceControlException
	{
		Object[] entry = service(connection, service);
		m_log.log(524288L, service.getServiceName() + " on " + ((Connection) connection).m_address + ": " + entry[field] + " -> " + value);
		entry[field] = value;
	}

	@Override
	public ServiceStatus queryServiceStatus(AssetConnection connection, WindowsService service) throws WindowsServiceControlException
	{
		return new ServiceStatus((ServiceStatusType) service(connection, service)[0]);
	}

	@Override
	public ServiceConfig queryServiceConfig(AssetConnection connection, WindowsService service) throws WindowsServiceControlException
	{
		return new ServiceConfig((ServiceStartType) service(connection, service)[1]);
	}

	@Override
	public void changeServiceConfig(AssetConnection connection, WindowsService service, ChangeServiceConfigMessage change) throws WindowsServiceControlException
	{
		if (change.getStartType() != null)
			change(connection, service, 1, change.getStartType());
	}

	@Override
	public void startService(AssetConnection connection, WindowsService service) throws WindowsServiceControlException
	{
		// Sets the state to running at once and ignores the start type, unlike Windows, where
		// starting a disabled service or one already running fails, and a started service passes
		// through start-pending first.
		change(connection, service, 0, ServiceStatusType.SERVICE_RUNNING);
	}

	@Override
	public void stopService(AssetConnection connection, WindowsService service) throws WindowsServiceControlException
	{
		// Sets the state to stopped at once, even for a service that is already stopped, unlike
		// Windows, where stopping a service that is not running fails, and a stopping service
		// passes through stop-pending first.
		change(connection, service, 0, ServiceStatusType.SERVICE_STOPPED);
	}

	private static final class Connection implements AssetConnection
	{
		private final String m_address;
		private boolean m_open = true;

		Connection(String address)
		{
			m_address = address;
		}
	}
}
