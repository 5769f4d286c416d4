/*
 * Switches a Windows service to demand start as one load step, keeping the configuration it had
 * before so that getOriginalServiceConfig can return it. load queries the service's configuration
 * through the service control manager and stores it. It then sends a change only when the start
 * type is not already DEMAND_START. A WindowsServiceControlException is logged with its message
 * and not rethrown.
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
import com.belbeno.windows.ndr.ServiceConfig;
import com.belbeno.windows.wmi.AssetConnection;
import com.belbeno.windows.wmi.WindowsService;

public class WindowsServiceConfigurer implements ILoadState
{
    private ServiceConfig m_originalServiceConfig;
    private IServiceControlManager m_svcControl;
    private AssetConnection m_connection;
    private ScannerLogSink m_logSink;
    private WindowsService m_service;

    public WindowsServiceConfigurer(IServiceControlManager svcctl, ILogSink pLogSink, AssetConnection connection, WindowsService service)
    {
        m_svcControl = svcctl;
        m_logSink = new ScannerLogSink(pLogSink);
        m_connection = connection;
        m_service = service;
    }

    @SuppressWarnings("synthetic-access")
	@Override
    public void load(LoadStateContext ctx)
    {

        m_logSink.debug("Configuring Windows service {} ", m_service.getServiceName());

        try
        {
            m_originalServiceConfig = m_svcControl.queryServiceConfig(m_connection, m_service);

            // For a service already set to DEMAND_START, no change is sent, but the queried
            // configuration is still stored.
            if (m_originalServiceConfig.getStartType() != ServiceStartType.DEMAND_START)
            {
                m_svcControl.changeServiceConfig(m_connection, m_service, new ConfigBuilder().setStartType(ServiceStartType.DEMAND_START).create());
            }
        }
        catch (WindowsServiceControlException e)
        {
            m_logSink.error(e.getMessage());
        }

    }

    /**
     * Returns null until load has run and the configuration query has succeeded. A failed change
     * still leaves the stored original in place.
     */
    public ServiceConfig getOriginalServiceConfig()
    {
        return m_originalServiceConfig;
    }

}
