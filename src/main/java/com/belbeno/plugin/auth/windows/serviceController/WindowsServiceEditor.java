package com.belbeno.plugin.auth.windows.serviceController;

import com.belbeno.framework.load.LoadStateContext;
import com.belbeno.log.ILogSink;
import com.belbeno.log.IScannerLogSink;
import com.belbeno.log.ScannerLogSink;
import com.belbeno.net.IService;
import com.belbeno.windows.api.IServiceControlManager;
import com.belbeno.windows.enums.ServiceStatusType;
import com.belbeno.windows.exception.WindowsServiceControlException;
import com.belbeno.windows.ndr.ServiceConfig;
import com.belbeno.windows.ndr.ServiceStatus;
import com.belbeno.windows.wmi.AssetConnection;
import com.belbeno.windows.wmi.WindowsAsset;
import com.belbeno.windows.wmi.WindowsService;

/**
 * This class set, starts and resets microsoft windows services. The method can modify service 
 * configuration, obtain the current service status, start the service and reset the 
 * service to its original state. 
 *
 */
public class WindowsServiceEditor implements IService {
	
	private final WindowsService m_service;
	private final IServiceControlManager m_svcControl;
	private final IScannerLogSink m_logSink;
	private final WindowsAsset m_asset;
	
	private AssetConnection m_connection;
	private ServiceStatus m_originalServiceStatus;
	private ServiceConfig m_originalServiceConfig;

	public WindowsServiceEditor(WindowsAsset asset, IServiceControlManager svcctl, WindowsService svc, ILogSink logSink) throws WindowsServiceControlException {
		m_asset = asset;
		m_service = svc;
		m_svcControl = svcctl;
		m_logSink = new ScannerLogSink(logSink, ScannerLogSink.prefix("Windows Service Control"));
	}
	
	/**
	 * Sets the start type of a windows service: Does not start, disabled, manual, auto start etc...
	 * Checks status of the windows service, will try to start the windows service if it is not running and over-writes service configuration.
	 * 
	 * @return success of starting service if true otherwise false
	 * @throws WindowsServiceControlException 
	 */
	public boolean startWindowsService() throws WindowsServiceControlException {
		// Returns true only when this call changed the configuration and started the service. The
		// original status and configuration, which close() reads, are recorded only on that path.
		boolean success = false;
		try {
			LoadStateContext loadStateContext = new LoadStateContext();
			// Every step below needs m_connection, so a failed connect must throw here, before the
			// service is queried.
			getConnection(loadStateContext, String.format("Failed to start Windows service %s", m_service.getServiceName()));
			if (isWindowsServiceActive()) {
				m_logSink.info("Service {} is already active", m_service.getServiceName());
				// Nothing is changed or recorded here, so there is nothing for close() to revert.
				success = false;
			} else {
				// The start type is changed before the start attempt, because Windows will not
				// start a service whose start type is disabled.
				configureService(loadStateContext);
				activateService(loadStateContext);
				success = true;
			}
		} finally {
			// Runs on success and on failure, so the connection is released even when configuring
			// or starting throws.
			if (m_connection != null) {
				m_svcControl.disconnect(m_connection);
			}
		}
		return success;
	}
	
	@Override
	public long getServiceType() {
		return 1073741824L;
	}
	
	/**
	 * Revert windows service to the original status and configuration recorded when it was started.
	 * @throws WindowsServiceControlException 
	 */
	@Override
	public void close() throws WindowsServiceControlException {
		// The connection from startWindowsService was already released, so resetAsset opens a new
		// one. The finally block releases it even if a reset step fails.
		try {
			resetAsset();
		} finally {
			if (m_connection != null) {
				m_svcControl.disconnect(m_connection);
			}
		}
	}
	
	private void configureService(LoadStateContext loadStateContext) {
		WindowsServiceConfigurer configurer = new WindowsServiceConfigurer(m_svcControl, m_logSink, m_connection, m_service);
		loadStateContext.loadState(configurer);
		m_originalServiceConfig = configurer.getOriginalServiceConfig();
	}
	
	private void activateService(LoadStateContext loadStateContext) {
		WindowsServiceActivator activator = new WindowsServiceActivator(m_svcControl, m_logSink, m_connection, m_service);
		loadStateContext.loadState(activator);
		m_originalServiceStatus = activator.getOriginalStatus();
	}
	
	private void resetAsset() throws WindowsServiceControlException {
		LoadStateContext loadStateContext = new LoadStateContext();
		String errMsg = String.format("Failed to reset Windows Service %s to it's original configuration", m_service.getServiceName());
		getConnection(loadStateContext, errMsg);
		// Undoes the changes in reverse order of startWindowsService: the status is restored
		// first, then the start type.
		loadStateContext.loadState(new ResetServiceStatus(m_svcControl, m_connection, m_service, m_originalServiceStatus.getCurrentState(), m_logSink));
		loadStateContext.loadState(new ResetServiceConfig(m_svcControl, m_connection, m_service, m_originalServiceConfig.getStartType(), m_logSink));
	}
	
	/**
	 * Throws with the caller's message if the connection step reports failure. On success it
	 * replaces m_connection.
	 */
	private void getConnection(LoadStateContext loadStateContext, String errorMessage) throws WindowsServiceControlException {
		WindowsServiceControlConnection connectionHandler = new WindowsServiceControlConnection(m_svcControl, m_asset, m_logSink);
		loadStateContext.loadState(connectionHandler);
		if (!connectionHandler.connectionSuccess()) throw new WindowsServiceControlException(errorMessage);
		m_connection = connectionHandler.getConnectionToAsset();
	}
	
	private boolean isWindowsServiceActive() throws WindowsServiceControlException {
		ServiceStatus serviceStatus = m_svcControl.queryServiceStatus(m_connection, m_service);
		// Only SERVICE_RUNNING counts as active. Any other state, including a pending one, leads
		// startWindowsService to configure and start the service.
		return serviceStatus.getCurrentState() == ServiceStatusType.SERVICE_RUNNING;
	}
	
}
