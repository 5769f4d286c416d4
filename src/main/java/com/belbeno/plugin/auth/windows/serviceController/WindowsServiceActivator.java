/*
 * Starts a Windows service as one load step, first recording the status it had so that
 * getOriginalStatus can return it afterwards. Both calls go through the service control manager
 * over the given connection. A WindowsServiceControlException is logged with its message and not
 * rethrown.
 */
package com.belbeno.plugin.auth.windows.serviceController;

import com.belbeno.framework.load.ILoadState;
import com.belbeno.framework.load.LoadStateContext;
import com.belbeno.log.ILogSink;
import com.belbeno.log.ScannerLogSink;
import com.belbeno.windows.api.IServiceControlManager;
import com.belbeno.windows.exception.WindowsServiceControlException;
import com.belbeno.windows.ndr.ServiceStatus;
import com.belbeno.windows.wmi.AssetConnection;
import com.belbeno.windows.wmi.WindowsService;

public class WindowsServiceActivator implements ILoadState
{
    private ServiceStatus m_originalServiceStatus;
    private IServiceControlManager m_svcControl;
    private AssetConnection m_connection;
    private ScannerLogSink m_logSink;
    private WindowsService m_service;

    public WindowsServiceActivator(IServiceControlManager svcctl, ILogSink logSink, AssetConnection connection, WindowsService service)
    {
        m_svcControl = svcctl;
        m_logSink = new ScannerLogSink(logSink);
        m_connection = connection;
        m_service = service;
    }

    @SuppressWarnings("synthetic-access")
	@Override
    public void load(LoadStateContext ctx)
    {
        m_logSink.debug("Starting Windows service {} ", m_service.getServiceName());

        try
        {
            // The status is recorded before the start request. If this query throws, startService
            // is not attempted; if startService throws, the recorded status is kept.
            m_originalServiceStatus = m_svcControl.queryServiceStatus(m_connection, m_service);
            m_svcControl.startService(m_connection, m_service);
        }
        catch (WindowsServiceControlException e)
        {
            m_logSink.error(e.getMessage());
        }
    }

    /**
     * Returns null until load has run and the status query has succeeded.
     */
    public ServiceStatus getOriginalStatus()
    {
        return m_originalServiceStatus;
    }
}
