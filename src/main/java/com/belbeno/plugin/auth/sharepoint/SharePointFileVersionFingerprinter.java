package com.belbeno.plugin.auth.sharepoint;

import com.belbeno.fingerprint.IVersion;
import com.belbeno.io.IFile;
import com.belbeno.io.ISearchableFileSystem;
import com.belbeno.io.IVersioningFileSystem;
import com.belbeno.io.UndefinedFileVersionException;
import com.belbeno.log.ILogSink;
import com.belbeno.winreg.IRegistryKey;
import com.belbeno.winreg.IWindowsRegistryService;
import com.belbeno.winreg.RegistryException;
import com.belbeno.winreg.RegistryUtils;

import java.io.IOException;
import java.util.Iterator;

/**
 * Fingerprints Sharepoint versions by getting the fileversion
 * of a "Microsoft.SharePoint.dll" file.
*/ 
public final class SharePointFileVersionFingerprinter 
{
    /**
     * Only static members are used, so no instances are made.
     */
    private SharePointFileVersionFingerprinter(){}

    /**
     * Default DLL file paths, relative to the common files directory. Supports sharepoint 2003-2013.
     */
    static final String ms_sharePointVersion2003FilePath  = "\\Microsoft Shared\\Web Server Extensions\\60\\ISAPI\\Microsoft.SharePoint.dll";
    static final String ms_sharePointVersion2007FilePath  = "\\Microsoft Shared\\Web Server Extensions\\12\\ISAPI\\Microsoft.SharePoint.dll";
    static final String ms_sharePointVersion2010FilePath  = "\\Microsoft Shared\\Web Server Extensions\\14\\ISAPI\\Microsoft.SharePoint.dll";
    static final String ms_sharePointVersion2013FilePath  = "\\Microsoft Shared\\Web Server Extensions\\15\\ISAPI\\Microsoft.SharePoint.dll";
    
    /**
     * Searched for 2010 and 2013, whose DLL is found through InprocServer32 CodeBase values rather
     * than installer components.
     */
    static final String ms_dllRegKey10_13 = "HKEY_CLASSES_ROOT\\CLSID";

    /**
     * Registry key to use to enumerate DLL string instead of walking down the filesystem.
     * Supports sharepoint 2003 and 2007.
     */
    static final String ms_dllRegKey03_07 = 
        "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Installer" +
        "\\UserData\\S-1-5-18\\Components";
           
    /**
    @param product String of products verson.  Do not use multiple products in one run.
     *
    @return IVersion of a Microsoft.SharePoint.dll
     */
    public static IVersion fingerprintFileVersion(
        ILogSink logsink,
        IWindowsRegistryService regService,
        String product,
        IVersioningFileSystem fileService,
        String commonFilesDir)
    {
        logsink.log(
            1048576L, "Fingerprinting Microsoft Sharepoint products version via " +
            "the the file version.");
        
        // Try the default file path first.
        StringBuilder filePathBuilder = new StringBuilder(commonFilesDir);
        // An unrecognised product appends nothing, so the first lookup uses commonFilesDir itself
        // and normally yields no version.
        buildDefaultFilePath(filePathBuilder, product);
        
        // Failures are logged and turned into null, so a missing default file falls through to the
        // registry lookup instead of aborting.
        IVersion version = tryGetVersionFromServices(fileService, filePathBuilder.toString(),
            logsink);
        if (null != version)
          return version;

        // try again with file path from the registry instead of the default.
        String filePath = null;
        // Registry paths are absolute and not joined to commonFilesDir. A null product throws
        // NullPointerException here, as it already did in buildDefaultFilePath.
        switch (product)
        {
          case "SharePoint 2003":
          case "SharePoint 2007":
              filePath = getDllPath03_07(regService, logsink);
              break;
          case "SharePoint 2010":
          case "SharePoint 2013":
              filePath = getDllPath10_13(regService, logsink);
              break;
          default:
              // ignore other versions
        }
        
        // An empty path is skipped as well as null, so no lookup runs on "".
        if (filePath != null && filePath.length() > 0)
          version = tryGetVersionFromServices(fileService, filePath, logsink);
                
        return version;
    }
    
    private static IVersion tryGetVersionFromServices(IVersioningFileSystem fileService,
      String filePath, ILogSink logSink)
    {
        IVersion version = null;
        try
        {
            // Catches any Exception, runtime ones included, so a bad path or service error only
            // costs this one attempt.
            version = getFileVersionFromFile(fileService, filePath);
        }
        catch (Exception e)
        {
            logSink.log(262144L, "Exception retrieving file version for SharePoint: " + e);
        }
        return version;
    }



    static IVersion getFileVersionFromFile(IVersioningFileSystem service, String filePath) throws
        IOException, UndefinedFileVersionException
    {
        IFile file = null;
        // Services with the 4 flag that are also searchable resolve the path as a mounted file.
        // All others look up the path with a null parent.
        if ((service.getServiceType() & 4L) != 0L &&
            service instanceof ISearchableFileSystem)
        { 
            file = ((ISearchableFileSystem)service).getMountedFile(filePath); 
        }
        else
        { 
            file = service.getFileIdentifier(null, filePath);
        }
     
        // A file that can't be resolved gives null without calling getFileVersion.
        // UndefinedFileVersionException is left to the caller.
        return file == null ? null : service.getFileVersion(file);
    }    

    
    /**
     * Get the file path of Microsoft.SharePoint.dll from the "CodeBase" value of the
     * InprocServer32 subkeys under HKEY_CLASSES_ROOT\CLSID. Used for 2010 and 2013.
     *
     * @return the file path, or null if none was found.
     */
    public static String getDllPath10_13(IWindowsRegistryService service, ILogSink logSink)
    {
        IRegistryKey clsidKey = RegistryUtils.parseRegistryKey(ms_dllRegKey10_13);
        
        if (!SharePointRegistryFingerprinter.winregKeyExists(service, clsidKey, logSink))
             return null;                 
        
        Iterator<?> iterator = null; 
        try
        {
             // On failure the iterator stays null and the method returns null below.
             iterator = service.getSubKeyNames(clsidKey);
        }
        catch (RegistryException e)
        {
            logSink.log(262144L, "Error accessing registry key: " + ms_dllRegKey10_13
                + ". " + e);
        }
        
        if (null == iterator)
             return null;
        
        Object subKeyString = null;
        while (iterator.hasNext())
        {                  
            subKeyString = iterator.next();
                        
            // Builds the child path from the parent key's string form, so that form must be one
            // parseRegistryKey accepts back.
            IRegistryKey productSubKey = RegistryUtils.parseRegistryKey(clsidKey + "\\" + 
                subKeyString + "\\InprocServer32");
            String filePath = null;
            try
            {
                filePath = service.getValue(productSubKey,"CodeBase").getStringValue();
            }
            catch(RegistryException e)
            {
                // Subkeys without a readable CodeBase value are skipped, not treated as errors.
                continue;
            }
            // The match is case-insensitive and by substring. The first match in enumeration order
            // wins.
            if (filePath!= null && filePath.toLowerCase().contains("microsoft.sharepoint.dll"))
            {
                 return filePath;
            }
        } // while
        
        return null;
     }

    /**
     * Get the file path of Microsoft.SharePoint.dll from the installer component keys.
     * Used for 2003 and 2007. The last value of each component key is checked.
     *
     * @return the file path, or null if none was found.
     */
    public static String getDllPath03_07(IWindowsRegistryService service, ILogSink logSink)
    {
        IRegistryKey clsidKey = RegistryUtils.parseRegistryKey(ms_dllRegKey03_07);
        
        if (!SharePointRegistryFingerprinter.winregKeyExists(service, clsidKey, logSink))
            return null;                 

        Iterator<?> iterator = null; 
        try
        {
            iterator = service.getSubKeyNames(clsidKey);
        }
        catch (RegistryException e)
        {
            logSink.log(262144L, "Error accessing registry key: " + ms_dllRegKey03_07 + 
                ". " + e);
        }
        
        if (null == iterator)
            return null;
        
        while (iterator.hasNext()) 
        {
            Object next = iterator.next();                       
            IRegistryKey productSubKey = RegistryUtils.parseRegistryKey(clsidKey + "\\" + next);          
            String filePath = null;
        
            try
            {
                // Only the value read last survives the loop, so a component's DLL path is found
                // only if it is the last value listed. An error on any value skips the whole
                // component.
                Iterator<String> valueNames = service.getValueNames(productSubKey);
                while (valueNames.hasNext())
                {
                    String valueName = valueNames.next();
                    filePath = service.getValue(productSubKey, valueName).getStringValue(); 
                }
            }
            catch(RegistryException e)
            {
                continue;
            }
            
            if (filePath != null && filePath.toLowerCase().contains("microsoft.sharepoint.dll"))
            {
                 return filePath;
            }
        } // while
        
        return null;
    }
    
    /**
    * Appends the default DLL path for the given product, if it has one.
    */
    private static void buildDefaultFilePath(StringBuilder filePathBuilder, String product)
    {
        // A null product throws NullPointerException. Products outside 2003-2013 leave the builder
        // unchanged.
        switch (product)
        {
          case "SharePoint 2003":
                filePathBuilder.append(ms_sharePointVersion2003FilePath);
                break;
          case "SharePoint 2007":
                filePathBuilder.append(ms_sharePointVersion2007FilePath);
                break;
          case "SharePoint 2010":
                filePathBuilder.append(ms_sharePointVersion2010FilePath);
                break;
          case "SharePoint 2013":
                filePathBuilder.append(ms_sharePointVersion2013FilePath);
                break;
          default:
               // product not recognized: no default path
        } 
    }

}
