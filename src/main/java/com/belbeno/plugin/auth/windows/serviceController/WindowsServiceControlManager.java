/*
 * Tries to start the Windows remote registry service on one endpoint when the scan template
 * enables the service editor. CIFS credentials for the endpoint are tried in turn; each builds an
 * asset and a WindowsServiceEditor, and an editor that actually started the service is handed to
 * the data collector so its recorded original state stays available.
 */
package com.belbeno.plugin.auth.windows.serviceController;

import com.belbeno.auth.ICredentials;
import com.belbeno.collector.framework.IDataCollector;
import com.belbeno.collector.framework.JessDataCollector;
import com.belbeno.log.ILogSink;
import com.belbeno.log.IScannerLogSink;
import com.belbeno.log.ScannerLogSink;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.scan.config.IReteConfig;
import com.belbeno.windows.exception.WindowsServiceControlException;
import com.belbeno.windows.wmi.WindowsAsset;
import com.belbeno.windows.wmi.WindowsService;
import com.belbeno.windows.workflow.ServiceControlManager;

import java.util.Iterator;
import java.util.List;

public class WindowsServiceControlManager {
	
	private final IScannerLogSink m_logSink;
	private final IDataCollector m_jessDataCollector;
	private final ISessionEndpoint m_endpoint;
	private final IReteConfig m_scanConfig;
	private final ServiceControlManager m_serviceControlManager;

	public WindowsServiceControlManager(JessDataCollector jessDataCollector, IReteConfig scanConfig, ServiceControlManager serviceControlManager, ISessionEndpoint endpoint, ILogSink logSink) {
		m_jessDataCollector = jessDataCollector;
		m_scanConfig = scanConfig;
		m_serviceControlManager = serviceControlManager;
		m_endpoint = endpoint;
		m_logSink = new ScannerLogSink(logSink);
		
	}
	
	public void tryStartWindowsServices() {
		if (!windowsServicesEnabled()) return;
		Iterator<ICredentials> credsList = getCredsIter();
		WindowsAssetFactory assetFactory = new WindowsAssetFactory();
		WindowsService service = WindowsService.REMOTE_REGISTRY;
		while(credsList.hasNext()) {
			try {
				ICredentials credentials = credsList.next();
				WindowsAsset windowsAsset = assetFactory.create(m_endpoint, credentials);
				WindowsServiceEditor svcEditor = new WindowsServiceEditor(windowsAsset, m_serviceControlManager, service, m_logSink);
				boolean success = svcEditor.startWindowsService();
				if (success) {
					// Only an editor that changed the service is recorded, under the
					// "start-services" name; a service that was already running is left
					// unregistered.
					assertWindowsServiceEditorExists(svcEditor);
				}
				// Stops after the first credential whose attempt throws nothing, whether or not it
				// started the service; only a WindowsServiceControlException moves on to the next
				// credential.
				break;
			} catch (WindowsServiceControlException e) {
				// Logs the failure and falls through to the next credential; if every credential
				// fails, nothing is recorded.
				m_logSink.error(e.getMessage());
			}
		}
	}

	private void assertWindowsServiceEditorExists(WindowsServiceEditor svcEditor) {
		m_jessDataCollector.createNodeService(m_endpoint, svcEditor, "start-services", m_logSink);
	}

	private Iterator<ICredentials> getCredsIter() {
		List<ICredentials> credentialsList = m_jessDataCollector.getCredentialsForEndpointService(m_endpoint, "CIFS", m_logSink);
		return credentialsList.listIterator();
	}
	
	private boolean windowsServicesEnabled() {
		return m_scanConfig.getScanTemplate().isWindowsServiceEditorEnabled();
	}
	
}
