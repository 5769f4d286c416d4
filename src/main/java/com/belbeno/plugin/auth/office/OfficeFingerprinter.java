/*
 * Maps Microsoft Office version strings to product and family names for a registry-based
 * fingerprinter, and supplies fixed vendor and software-class values. The product and family
 * lookups share the same prefix table, so both give the same name for any version. The static
 * family lookup can be called without an instance.
 */
package com.belbeno.plugin.auth.office;

import com.belbeno.log.ILogSink;
import com.belbeno.plugin.auth.windows.RegistryFingerprinter;

public class OfficeFingerprinter extends RegistryFingerprinter
{
    @Override
    public String getProductFromVersion(String version, ILogSink logsink)
    {
        // Each prefix includes its trailing dot, so "16.0.4266.1001" yields "Office 2016" while
        // "160" matches nothing; a null version throws NullPointerException.
        if (version.startsWith("9.")) return "Office 2000";
        else if (version.startsWith("10.")) return "Office XP";
        else if (version.startsWith("11.")) return "Office 2003";
        else if (version.startsWith("12.")) return "Office 2007";
        else if (version.startsWith("14.")) return "Office 2010";
        else if (version.startsWith("15.")) return "Office 2013";
        else if (version.startsWith("16.")) return "Office 2016";
        else
        {
            // Any prefix not listed, such as "13." or "17.", is logged with its version at level
            // 262144 and falls back to the bare "Office".
            logsink.log(262144L, "New version of MS Office found: " + version);
            return "Office";
        }
    }

    @Override
    public String getSoftwareClass()
    {
        return "Productivity";
    }

    @Override
    public String getVendor()
    {
        return "Microsoft";
    }

    @Override
    public String getFamily(String version, ILogSink logsink)
    {
        return getOfficeFamily(version, logsink);
    }
    
    public static String getOfficeFamily(String version, ILogSink logsink)
    {
        if (version.startsWith("9.")) return "Office 2000";
        else if (version.startsWith("10.")) return "Office XP";
        else if (version.startsWith("11.")) return "Office 2003";
        else if (version.startsWith("12.")) return "Office 2007";
        else if (version.startsWith("14.")) return "Office 2010";
        else if (version.startsWith("15.")) return "Office 2013";
        else if (version.startsWith("16.")) return "Office 2016";
        else
        {
            logsink.log(262144L, "New version of MS Office found: " + version);
            return "Office";
        }
    }
}
