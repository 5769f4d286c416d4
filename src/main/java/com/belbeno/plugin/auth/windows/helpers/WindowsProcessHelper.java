package com.belbeno.plugin.auth.windows.helpers;

import com.belbeno.net.wmi.IWMIQueryLanguageService;
import com.belbeno.net.wmi.cim.codec.CimEncodedValue;
import com.belbeno.net.wmi.exception.WMIException;
import com.belbeno.process.OSProcess;
import com.belbeno.winreg.IWindowsRegistryService;
import com.belbeno.winreg.RegistryException;
import com.belbeno.winreg.WindowsRegistryUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The WindowsProcessHelper is a helper class for getting the list of processes running on a Windows host. It supports retrieving process information via a backend
 * connection to the registry and via querying the Win32_Process WMI class.
 * 
 */
public final class WindowsProcessHelper
{
    // WQL Keys

    public static final String WQL_PROCESS_NAME = "Name";
    /**
     * Key strings must match Win32_Process property names; they build the SELECT list and are the
     * case labels in the result switch.
     */
    public static final String WQL_PROCESS_PID = "ProcessId";
    public static final String WQL_PROCESS_PPID = "ParentProcessId";

    /**
     * Gets the list of processes running on the asset using an established {@link IWindowsRegistryService} connection.
     * 
     * @param registryService
     *            - {@link IWindowsRegistryService} registry service connection
     * @return {@link List} - a list of {@link OSProcess} objects representing processes running on the asset
     * @throws RegistryException
     */
    public static List<OSProcess> list(final IWindowsRegistryService registryService) throws RegistryException
    {
        if (registryService == null)
        {
            throw new IllegalArgumentException("Service must not be null");
        }
        return WindowsRegistryUtils.getProcessList(registryService);
    }

    /**
     * Gets the list of processes running on the asset using an established {@link IWMIQueryLanguageService} connection.
     * 
     * @param wmiQueryLanguageService
     *            - {@link IWMIQueryLanguageService} wmi query language service connection
     * @return {@link List} - a list of {@link OSProcess} objects representing processes running on the asset
     * @throws WMIException
     * @throws IOException
     */
    public static List<OSProcess> list(final IWMIQueryLanguageService wmiQueryLanguageService) throws WMIException, IOException
    {
        if (wmiQueryLanguageService == null)
        {
            throw new IllegalArgumentException("Service must not be null");
        }
        // The same key list builds the column list and is passed to execute, so the selected
        // columns and the expected result keys stay in step.
        List<String> keys = new ArrayList<String>(3);
        keys.add(WQL_PROCESS_NAME);
        keys.add(WQL_PROCESS_PID);
        keys.add(WQL_PROCESS_PPID);
        // Example result: "SELECT Name,ProcessId,ParentProcessId FROM Win32_Process".
        final String query = "SELECT " + StringUtils.join(keys, ",") + " FROM Win32_Process";

        List<Map<String, CimEncodedValue>> wqlResults = wmiQueryLanguageService.execute(query, keys);

        ArrayList<OSProcess> listing = new ArrayList<OSProcess>();
        for (Map<String, CimEncodedValue> wqlResult : wqlResults)
        {
            // One OSProcess per result row. A key missing from the row leaves that property unset.
            OSProcess process = new OSProcess();
            for (String key : wqlResult.keySet())
            {
                // Keys other than the three constants are ignored. The name is stored as a string,
                // and pid and ppid from the UInt32 getter.
                switch (key)
                {
                    case WQL_PROCESS_NAME:
                    {
                        process.setProperty("name", wqlResult.get(key).getCimTypeString());
                        break;
                    }
                    case WQL_PROCESS_PID:
                    {
                        process.setProperty("pid", wqlResult.get(key).getCimTypeUInt32());
                        break;
                    }
                    case WQL_PROCESS_PPID:
                    {
                        process.setProperty("ppid", wqlResult.get(key).getCimTypeUInt32());
                        break;
                    }
                }
            }
            listing.add(process);
        }
        return listing;
    }

    /**
     * Static-only helper; never instantiated.
     */
    private WindowsProcessHelper()
    {

    }
}
