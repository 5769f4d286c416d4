/*
 * Finds Windows services over WMI whose chosen property contains a given text, and returns the
 * property values of the matching service object as a name-to-value map. getServiceInfo builds a
 * WQL query, runs it in the root\cimv2 namespace, and uses a callback to copy each delivered row's
 * values into one map. main is a command-line driver that opens a WMI session from its arguments
 * and prints that map.
 */
package com.belbeno.plugin.auth.windows.helpers;

import com.belbeno.net.wmi.IWMIQueryLanguageService;
import com.belbeno.net.wmi.WMIQueryLanguageService;
import com.belbeno.net.wmi.WMIQueryLanguageServiceCallback;
import com.belbeno.net.wmi.WMISession;
import com.belbeno.net.wmi.cim.codec.CimWbemClassObject;
import com.belbeno.net.wmi.exception.CimException;
import com.belbeno.net.wmi.exception.WMIException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class WindowsServiceInfoHelper
{
    /**
     * The name argument goes into the WHERE clause as a property name and value goes between %
     * wildcards. With name "Name" and value "Spool", the query becomes SELECT * FROM Win32_Service
     * WHERE Name like "%Spool%".
     */
    public static Map<String, Object> getServiceInfo(final IWMIQueryLanguageService wmiQueryLanguageService, final String name, final String value)
            throws IllegalArgumentException, IOException
    {
        if (wmiQueryLanguageService == null)
        {
            throw new IllegalArgumentException("Service cannot be null");
        }
        // Every row that is handled writes into this one map, so a later row's value for a
        // property name replaces an earlier row's value.
        final Map<String, Object> srvInfo = new HashMap<>(25);
        final String query = new StringBuilder().append("SELECT * FROM Win32_Service WHERE ").append(name).append(" like ").append("\"%")
                .append(value).append("%\"").toString();

        wmiQueryLanguageService.execute("root\\cimv2", query, new WMIQueryLanguageServiceCallback()
        {
            @Override
            public boolean handle(CimWbemClassObject row) throws CimException
            {
                for (String key : row.getValueNames())
                {
                    srvInfo.put(key, row.getValue(key));
                }
                return false;
            }
        });
        return srvInfo;
    }

    /**
     * Expects exactly six arguments: address, domain, username, password, property name and match
     * text. Any other count prints usage and exits with -1. Only WMIException is caught and
     * printed; other failures propagate out of main.
     */
    public static void main(String[] args) throws Exception
    {
        // validate
        if (args.length != 6)
        {
            System.out.println("Usage: WindowsServiceInfoHelper <address> <domain> <username> <password> <key> <value>");
            System.exit(-1);
        }
        // get args
        final String address = args[0];
        final String domain = args[1];
        final String username = args[2];
        final String password = args[3];
        final String key = args[4];
        final String value = args[5];

        try
        {
            WMISession wmiSession = new WMISession(address, domain, username, password);
            IWMIQueryLanguageService wmiQueryLanguageService = new WMIQueryLanguageService(wmiSession);
            Map<String, Object> srvInfo = WindowsServiceInfoHelper.getServiceInfo(wmiQueryLanguageService, key, value);
            for (String hashKey : srvInfo.keySet())
            {
                System.out.println(hashKey + " : " + String.valueOf(srvInfo.get(hashKey)));
            }
            
        }
        catch (WMIException e)
        {
            e.printStackTrace();
        }
    }

    private WindowsServiceInfoHelper()
    {

    }
}
