/*
 * Opens a connection to the service control manager on a Windows asset as one load step. load asks
 * the manager for a connection to the asset and records whether that worked. After load,
 * getConnectionToAsset and connectionSuccess report the result. A WindowsServiceControlException
 * is logged with its message rather than thrown.
 */
package com.belbeno.plugin.auth.windows.serviceController;

import com.belbeno.framework.load.ILoadState;
import com.belbeno.framework.load.LoadStateContext;
import com.belbeno.log.ILogSink;
import com.belbeno.log.ScannerLogSink;
import com.belbeno.windows.api.IServiceControlManager;
import com.belbeno.windows.exception.WindowsServiceControlException;
import com.belbeno.windows.wmi.AssetConnection;
import com.belbeno.windows.wmi.WindowsAsset;

public class WindowsServiceControlConnection implements ILoadState
{

    private final IServiceControlManager m_svcControl;
    private final WindowsAsset m_asset;
    private final ScannerLogSink m_logSink;
    private AssetConnection m_connection;

    public WindowsServiceControlConnection(IServiceControlManager svcctl, WindowsAsset asset, ILogSink pLogSink)
    {
        m_svcControl = svcctl;
        m_asset = asset;
        m_logSink = new ScannerLogSink(pLogSink);
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void load(LoadStateContext ctx)
    {
    	// Cleared at each load so that connectionSuccess reflects only the latest attempt. When
    	// getConnection throws, m_connection keeps whatever it held before, so this flag, not a
    	// null check, tells whether the latest load connected.
    	m_connectionSuccess = false;
    	    	
        m_logSink.debug("Establishing Connection to Service Control Manager on asset.");

        try
        {
            m_connection = m_svcControl.getConnection(m_asset);
            m_connectionSuccess = true;
        }
        catch (WindowsServiceControlException e)
        {
            m_logSink.error(e.getMessage());
        }

    }

    public AssetConnection getConnectionToAsset()
    {
        return m_connection;
    }
    
    public boolean connectionSuccess()
    {
    	return m_connectionSuccess;
    }
    
    /**
     * False until a load call obtains a connection.
     */
    private boolean m_connectionSuccess = false;
}
