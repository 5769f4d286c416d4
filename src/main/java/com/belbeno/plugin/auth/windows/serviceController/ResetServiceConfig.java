/*
 * Restores a Windows service's start type as one load step. load queries the service's current
 * configuration through the service control manager. Only when the current start type differs from
 * the one given at construction does it send a change carrying that original start type. A
 * WindowsServiceControlException is logged as an error and not rethrown, so the step completes
 * either way.
 */
package com.belbeno.plugin.auth.windows.serviceController;

import com.belbeno.framework.load.ILoadState;
import com.belbeno.framework.load.LoadStateContext;
import com.belbeno.log.ILogSink;
import com.belbeno.log.ScannerLogSink;
import com.belbeno.windows.api.IServiceControlManager;
import com.belbeno.windows.builder.ConfigBuilder;
import com.belbeno.windows.enums.ServiceStartType;
import com.belbeno.windows.exception.WindowsServiceControlException;
import com.belbeno.windows.messages.ChangeServiceConfigMessage;
import com.belbeno.windows.wmi.AssetConnection;
import com.belbeno.windows.wmi.WindowsService;

public class ResetServiceConfig implements ILoadState
{
    private IServiceControlManager m_svcControl;
    private AssetConnection m_connection;
    private WindowsService m_service;
    private ServiceStartType m_originalServiceStartType;
    private ScannerLogSink m_logSink;

    public ResetServiceConfig(IServiceControlManager winsvcctl, AssetConnection connection, WindowsService service,
            ServiceStartType originalServiceStartType, ILogSink logSink)
    {
        m_svcControl = winsvcctl;
        m_connection = connection;
        m_service = service;
        m_originalServiceStartType = originalServiceStartType;
        m_logSink = new ScannerLogSink(logSink);
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void load(LoadStateContext ctx)
    {
        m_logSink.debug("Resetting {} service to original configuration", m_service.getServiceName());
        try
        {
            ServiceStartType currentServiceConfig = m_svcControl.queryServiceConfig(m_connection, m_service).getStartType();
            // Comparing first avoids a change request when nothing differs; for example, if both
            // are DEMAND_START, no change is sent.
            if (currentServiceConfig != m_originalServiceStartType)
            {
                // The built message carries only the start type, taken from the value captured at
                // construction.
                ChangeServiceConfigMessage svcCfg = new ConfigBuilder().setStartType(m_originalServiceStartType).create();
                m_svcControl.changeServiceConfig(m_connection, m_service, svcCfg);
            }
        }
        catch (WindowsServiceControlException e)
        {
            // The exception itself is not logged; the message names only the service and the start
            // type it should have had.
            m_logSink.error("Unable to reset {} service to original configuration {}", m_service.getServiceName(), m_originalServiceStartType);
        }
    }
}
