/*
 * Collects the hotfix identifiers installed on a Windows host over WMI. getKBs runs a WQL query in
 * root\cimv2 for Win32_QuickFixEngineering rows whose HotFixID contains KB. It then pulls one KB
 * identifier out of each returned row's text with a regular expression. main is a command-line
 * driver that connects with the given credentials and prints each identifier on its own line.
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
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WindowsWMIPatchHelper
{

    /**
     * Must match the whole row text. DOTALL lets the .* parts cross line breaks, and
     * CASE_INSENSITIVE also accepts "kb". The group needs KB followed by at least six digits, so
     * text holding KB1234567 yields KB1234567 while KB12345 yields nothing. Because the leading .*
     * is greedy, a row with several such tokens yields the last one.
     */
    private static final Pattern KB_PATTERN_PARSER = Pattern.compile(".*(KB\\d{6,}).*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    
    private static final int EXPECTED_NUM_KBS = 30;
    
    private static final String WQL_QUERY = "SELECT HotFixID FROM Win32_QuickFixEngineering WHERE HotFixID like \"%KB%\"";
    
    public static List<String> getKBs(final IWMIQueryLanguageService wmiQueryLanguageService) throws IllegalArgumentException, IOException
    {
        if (wmiQueryLanguageService == null)
        {
            throw new IllegalArgumentException("service cannot be null");
        }

        // This is only the initial capacity; the list grows past it when more rows match.
        final List<String> kbs = new ArrayList<String>(EXPECTED_NUM_KBS); //a good estimate for the number of KBs on a system
        // One Matcher is created with empty input and reset to each row's text, instead of a new
        // Matcher being built per row.
        final Matcher matcher = KB_PATTERN_PARSER.matcher("");

        wmiQueryLanguageService.execute("root\\cimv2", WQL_QUERY, new WMIQueryLanguageServiceCallback()
                {
                    @Override public boolean handle(CimWbemClassObject row) throws CimException
                    {
                        matcher.reset(row.toString());
                        // Rows whose text holds no KB with six or more digits are skipped. The
                        // result can therefore be shorter than the number of rows the query
                        // returned, even though the WQL filter already required KB.
                        if (matcher.matches())
                        {
                            kbs.add(matcher.group(1));
                        }
                        return true;
                    }
                });
        
        return kbs;
    }

    /**
     * Expects exactly four arguments: address, domain, username and password. Any other count
     * prints usage and exits with -1. Only WMIException is caught and printed; other failures
     * propagate out of main.
     */
    public static void main(String[] args) throws Exception
    {
        // validate
        if (args.length != 4)
        {
            System.out.println("Usage: WindowsWMIPatchHelper <address> <domain> <username> <password>");
            System.exit(-1);
        }
        // get args
        final String address = args[0];
        final String domain = args[1];
        final String username = args[2];
        final String password = args[3];

        try
        {
            WMISession wmiSession = new WMISession(address, domain, username, password);
            IWMIQueryLanguageService wmiQueryLanguageService = new WMIQueryLanguageService(wmiSession);
            List<String> kbs = WindowsWMIPatchHelper.getKBs(wmiQueryLanguageService);
            for (String kb : kbs)
            {
                System.out.println(kb);
            }
        }
        catch (WMIException e)
        {
            e.printStackTrace();
        }
    }

    private WindowsWMIPatchHelper()
    {

    }

}
