/*
 * Returns a Windows service to an earlier run state as one load step. load asks the service
 * control manager for the service's current state. When that state differs from the one given at
 * construction, load either starts or stops the service. Failures from the service control manager
 * are logged as errors and not rethrown.
 */
package com.belbeno.plugin.auth.windows.serviceController;

import com.belbeno.framework.load.ILoadState;
import com.belbeno.framework.load.LoadStateContext;
import com.belbeno.log.ILogSink;
import com.belbeno.log.ScannerLogSink;
import com.belbeno.windows.api.IServiceControlManager;
import com.belbeno.windows.enums.ServiceStatusType;
import com.belbeno.windows.exception.WindowsServiceControlException;
import com.belbeno.windows.util.SCMUtils;
import com.belbeno.windows.wmi.AssetConnection;
import com.belbeno.windows.wmi.WindowsService;

public class ResetServiceStatus implements ILoadState
{
    private IServiceControlManager m_svcControl;
    private AssetConnection m_connection;
    private WindowsService m_service;
    private ServiceStatusType m_originalStartStatus;
    private ScannerLogSink m_logSink;

    public ResetServiceStatus(IServiceControlManager winsvcctl, AssetConnection connection, WindowsService service, ServiceStatusType originalStartStatus,
            ILogSink logSink)
    {
        m_svcControl = winsvcctl;
        m_connection = connection;
        m_service = service;
        m_originalStartStatus = originalStartStatus;
        m_logSink = new ScannerLogSink(logSink);
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void load(LoadStateContext ctx)
    {
        m_logSink.debug(String.format("Resetting service %s to original status", m_service.getServiceName()));
        try
        {
            ServiceStatusType currentServiceStatus = m_svcControl.queryServiceStatus(m_connection, m_service).getCurrentState();
            if (currentServiceStatus != m_originalStartStatus)
            {
                // The direction comes only from the current state. A service reported stopped is
                // started, and any other differing state is stopped. So an original state of
                // running with a current state of stopped leads to startService.
                if (SCMUtils.isServiceStopped(currentServiceStatus))
                {
                    m_svcControl.startService(m_connection, m_service);
                }
                else
                {
                    m_svcControl.stopService(m_connection, m_service);
                }
            }
        }
        catch (WindowsServiceControlException e)
        {
            // The exception is not included in the log line; only the service name and the
            // expected status are.
            m_logSink.error("Unable to reset {} service to original run status {}", m_service.getServiceName(), m_originalStartStatus);
        }
    }
}
