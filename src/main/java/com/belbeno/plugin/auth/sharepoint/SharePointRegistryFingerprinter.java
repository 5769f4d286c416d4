/*
 * Fingerprints SharePoint Server and SharePoint Foundation (including Windows SharePoint Services)
 * by scanning the DisplayName and DisplayVersion values under uninstall registry entries. It keeps
 * the newest version of each kind and saves up to two software fingerprints through the data
 * collector. Only for the Server kind does it also ask SharePointFileVersionFingerprinter for the
 * DLL file version, and it keeps that version when it is newer. Version prefixes map to product
 * names, and product names map to Office family names; all methods are static and share no mutable
 * state.
 */
package com.belbeno.plugin.auth.sharepoint;

import com.belbeno.collector.framework.IDataCollector;
import com.belbeno.fingerprint.IVersion;
import com.belbeno.fingerprint.Version;
import com.belbeno.fingerprint.software.SoftwareFingerprint;
import com.belbeno.io.IVersioningFileSystem;
import com.belbeno.log.ILogSink;
import com.belbeno.net.INetworkNode;
import com.belbeno.winreg.IRegistryKey;
import com.belbeno.winreg.IWindowsRegistryService;
import com.belbeno.winreg.RegistryException;
import com.belbeno.winreg.RegistryUtils;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SharePointRegistryFingerprinter
{
    /**
     * The private constructor makes this the only instance; it carries no fields.
     */
    public static final SharePointRegistryFingerprinter SINGLETON = new SharePointRegistryFingerprinter();

    /**
     * Fingerprint Sharepoint Server based on its uninstall registry keys.
     * Checks all the keys and keeps the newest version found.
     * 
     * @return {@code false} if no product was found, otherwise whether the fingerprints were saved.
     */
    public static boolean fingerprintAndAssert(
        IDataCollector dataCollector,
        IWindowsRegistryService registryService,
        ILogSink logsink,
        INetworkNode node,
        String source,
        IVersioningFileSystem fileService,
        String commonFilesDir)
    {
        logsink.log(1048576L, "Fingerprinting Microsoft Sharepoint products via the registry");
        // Each key returned for the uninstall path is scanned in turn; keys that don't exist or
        // whose subkeys can't be listed are skipped rather than ending the scan.
        List<IRegistryKey> uninstKeys = RegistryUtils.getSoftwareKeys(ms_uninstallKey);
        IVersion newestVer = null;
        String product = null;
        IVersion newestVerFoundation = null;
        String productFoundation = null;

        for (IRegistryKey key : uninstKeys)
        {                   
            if(!winregKeyExists(registryService, key, logsink))
                continue;
            
            Iterator<?> iterator = null; 
            try
            {
                iterator = registryService.getSubKeyNames(key);
            }
            catch (RegistryException e)
            {
                continue;
            }
            
            if (iterator == null)
                continue;
            
            Object subKeyString = null;
            while (iterator.hasNext()) 
            {
                
                subKeyString = iterator.next();
                IRegistryKey productSubKey = RegistryUtils.parseRegistryKey(key + "\\"
                    + subKeyString);
                 
                String productSubKeyName = null;
                String versionStr = null;
                try
                {
                     // An entry is skipped if reading either value fails with any exception, not
                     // only RegistryException.
                     productSubKeyName =
                     registryService.getValue(productSubKey,"DisplayName").getStringValue();  
                     versionStr =
                     registryService.getValue(productSubKey,"DisplayVersion").getStringValue(); 
                }
                catch(Exception e) { continue; }
                
                IVersion version = new Version(versionStr);         
                boolean isSharepoint = false;
                boolean isSharepointFoundation = false;
                
                if (productSubKeyName != null && versionStr != null)
                {
                    // A display name can match at most one pattern: "Microsoft SharePoint Server
                    // 2010" matches only the Server pattern, "Microsoft SharePoint Foundation
                    // 2010" only the Foundation one, and "Microsoft Office Word" neither.
                    Matcher matcher = ms_sharepointPattern.matcher(productSubKeyName);
                    Matcher matcherFoundation = ms_sharepointFoundationPattern.matcher(
                        productSubKeyName);
                    isSharepoint = matcher.find();
                    isSharepointFoundation = matcherFoundation.find(); 
                    
                    if (!isSharepoint && !isSharepointFoundation)
                        continue;
                    
                    // An entry is dropped unless it is strictly newer than the version already
                    // kept for its kind, so among equal versions the first one found wins.
                    if((isSharepoint && newestVer != null && newestVer.compareTo(version) >= 0) ||
                        (isSharepointFoundation && 
                            newestVerFoundation != null && 
                            newestVerFoundation.compareTo(version) >= 0))
                        continue;
                    
                    // The product name comes from the version's string form, for example
                    // "15.0.4420.1017" gives "SharePoint 2013".
                    if(isSharepoint && version != null)
                    {
                        product = getSharepointProduct(version.toString(), logsink);
                        newestVer = version;
                    }
                    else if(isSharepointFoundation && version != null)
                    {
                        productFoundation =
                            getSharepointFoundationProduct(version.toString(), logsink);
                        newestVerFoundation = version;
                    }
                }
            }
        } // end for each key
        
        // Both flags start true so that a kind which was never found does not make the result
        // false.
        boolean saved = true;
        boolean savedFoundation = true;
        
        if (newestVer != null && product != null)
        {
            // Get the version from the binary file and use it if it is newer than the one
            // found in the registry
            IVersion fileVersion = null;
            // The file lookup runs only when both the directory and the file service are given,
            // and only the 2003 to 2013 product names have a default DLL path or a registry
            // search.
            if (commonFilesDir != null && fileService != null)
                fileVersion = SharePointFileVersionFingerprinter.fingerprintFileVersion(logsink, 
                    registryService, product, fileService, commonFilesDir);
              
            if (null != fileVersion)
            {
                // Example: registry 15.0.4420.1017 and file 15.0.4569.1000 keep the file version,
                // provided compareTo orders them numerically.
                if (newestVer.compareTo(fileVersion) < 0)
                    newestVer = fileVersion;
            }

            SoftwareFingerprint fp = new SoftwareFingerprint(1.0, "Microsoft", "Productivity",
                getFamily(product), product, newestVer);            
            saved = dataCollector.saveSoftwareFingerprint(node, fp, source, logsink);
        } 
        
        // The Foundation version comes from the registry alone, with no file-version check.
        if(newestVerFoundation != null && productFoundation != null)
        {
            SoftwareFingerprint fp = new SoftwareFingerprint(1.0, "Microsoft", "Productivity",
                getFamily(productFoundation), productFoundation, newestVerFoundation);            
            savedFoundation = dataCollector.saveSoftwareFingerprint(node, fp, source, logsink);
        }
        
        // The method returns false only when neither kind was found; otherwise every save that was
        // attempted must have succeeded.
        if (product == null && productFoundation == null)
            return false;
        
        return saved && savedFoundation;
    }

    private SharePointRegistryFingerprinter(){}
   
    /*
     * Maps the software version to the correct Microsoft Sharepoint product name and release year.
     */
    public static String getSharepointProduct(String version, ILogSink logsink)
    {
        String product = null;
        // Prefixes have no dot, so "14.0.7015" gives "SharePoint 2010", and any version starting
        // "13" falls through to the logged generic name.
        if (version.startsWith("11"))
          product = "SharePoint 2003";
        else if (version.startsWith("12"))
          product = "SharePoint 2007";
        else if (version.startsWith("14"))
          product = "SharePoint 2010";
        else if (version.startsWith("15"))
          product = "SharePoint 2013";
        else if (version.startsWith("16"))
          product = "SharePoint 2016";
        else
        {
          product = "SharePoint";
          logsink.log(262144L, "Found new SharePoint version: " + version);
        }
        return product;
    }
    
    public static String getSharepointFoundationProduct(String version, ILogSink logsink)
    {
        String product = null;
        // There is no "16" case here, so a 16.x Foundation version is logged and named "SharePoint
        // Foundation".
        if (version.startsWith("11"))
          product = "Windows SharePoint Services 2.0";
        else if (version.startsWith("12"))
          product = "Windows SharePoint Services 3.0";
        else if (version.startsWith("14"))
          product = "SharePoint Foundation 2010";
        else if (version.startsWith("15"))
          product = "SharePoint Foundation 2013";
        else
        {
          product = "SharePoint Foundation";
          logsink.log(262144L, "Found new SharePoint Foundation version: " + version);
        }
        return product;
    }

    public static String getFamily(String product)
    {
        String family = null;
        // A null product throws NullPointerException in the switch; any name not listed, including
        // the generic ones, maps to "Office".
        switch (product)
        {
            case "SharePoint 2003":
            case "Windows SharePoint Services 2.0":
                family = "Office 2003";
                break;
            case "SharePoint 2007":
            case "Windows SharePoint Services 3.0":
                family = "Office 2007";
                break;
            case "SharePoint 2010":
            case "SharePoint Foundation 2010":
                family = "Office 2010";
                break;
            case "SharePoint 2013":
            case "SharePoint Foundation 2013":
                family = "Office 2013";
                break;
            case "SharePoint":
            case "SharePoint 2016":
            default:
              family = "Office";
        }
        return family;
    }

    /***************************************************************************
    * Returns false when doesKeyExist() throws an exception.
    **************************************************************************/
    static boolean winregKeyExists(IWindowsRegistryService service, IRegistryKey key,
        ILogSink logSink)
    {
        try
        {
            // A RegistryException is logged and treated as a missing key, so callers skip that key
            // instead of failing.
            return service.doesKeyExist(key);
        }
        catch (RegistryException e)
        {
            logSink.log(1048576L, "Exception checking if the key " + key + " exists.");
            return false;
        }
    }
    
    /**
     * The anchors together with find() require the display name to begin with "Microsoft", as in
     * "Microsoft Office SharePoint Portal Server 2003".
     */
    static final Pattern ms_sharepointPattern =
        Pattern.compile("^Microsoft (Office )?SharePoint (?:Portal|Server).*$");
    
    static final Pattern ms_sharepointFoundationPattern =
        Pattern.compile("^Microsoft (?:Windows SharePoint Services|SharePoint Foundation).*$");

    static final String ms_uninstallKey =
        "HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall";
}
