/*
 * Fingerprints the Flash ActiveX control on a Windows host, trying file versions before registry
 * data. The file pass takes the install directory from the registry value "Path" or, when that is
 * absent, both the system32 and syswow64 Flash subfolders, lists files whose names match the ocx
 * pattern and reads each file's version. Only if that pass asserts nothing does it read
 * DisplayVersion from the uninstall keys, trying the 64-bit key only when the first set gave no
 * version. Every version found is saved through the base class, so several matches produce several
 * saved fingerprints.
 */
package com.belbeno.plugin.auth.adobe;

import com.belbeno.collector.framework.IDataCollector;
import com.belbeno.fingerprint.IVersion;
import com.belbeno.io.IFile;
import com.belbeno.io.ISearchableFileSystem;
import com.belbeno.io.IVersioningFileSystem;
import com.belbeno.io.UndefinedFileVersionException;
import com.belbeno.log.ILogSink;
import com.belbeno.net.INetworkNode;
import com.belbeno.search.file.RegexFilenamePatternConstraint;
import com.belbeno.winreg.IRegistryKey;
import com.belbeno.winreg.IWindowsRegistryService;
import com.belbeno.winreg.RegistryUtils;

import gnu.regexp.REException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * This class performs Flash plugin fingerprinting for the IE browser via the
 * Windows registry
 */
public class AdobeFlashActiveXFingerprinter extends AdobeFlashFingerprinterBase
{
    protected static final String ms_installPathRegistryKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Macromedia\\FlashPlayerActiveX";
    protected static final String ms_pathName = "Path";
    protected static final String ms_path = "\\Macromed\\Flash";
    protected static final String ms_uninstallRegistryKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Adobe Flash Player ActiveX";
    protected static final String ms_uninstall64RegistryKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Adobe Flash Player ActiveX 64";
    protected static final String ms_valueName = "DisplayVersion";

    /**
     * Matches "flash", a run of non-whitespace characters, then ".ocx" at the end of the name,
     * e.g. "flash10a.ocx".
     */
    protected static final String ms_FlashFilter = "flash\\S*\\.ocx$";

    private final ISearchableFileSystem m_fileSearchService;
    private final IVersioningFileSystem m_fileVersionService;
    private final String m_fileVersionSource;
    
    /**
     * Base folders used only when the registry holds no install path; ms_path, with its leading
     * backslash, is appended to each.
     */
    private final String m_system32Folder;
    private final String m_syswow64Folder;

    /**
     * Node, registry service, source, collector and sink are null-checked by the base constructor;
     * the rest are checked here.
     */
    public AdobeFlashActiveXFingerprinter(INetworkNode node, IWindowsRegistryService registryService, String registrySource, ISearchableFileSystem fileSearchService,
            IVersioningFileSystem fileVersionService, String fileVersionSource, String system32Folder, String syswow64Folder, IDataCollector collector, ILogSink sink)
    {
        super(node, registryService, registrySource, collector, sink);

        m_fileSearchService = Objects.requireNonNull(fileSearchService, "File search service required");
        m_fileVersionService = Objects.requireNonNull(fileVersionService, "File version service required");
        m_fileVersionSource = Objects.requireNonNull(fileVersionSource, "File version source required");
        m_system32Folder = Objects.requireNonNull(system32Folder, "System32 folder required");
        m_syswow64Folder = Objects.requireNonNull(syswow64Folder, "syswow64 folder required");
    }
    
    /**
     * The registry fallback runs only when no file version was asserted, so a file that exists but
     * whose version cannot be read still leads to the registry pass.
     */
    public void fingerprint()
    {
        if (!fingerprintFromFileVersion())
        {
            fingerprintFromRegistry();
        }
    }
    
    private boolean fingerprintFromFileVersion()
    {
        boolean fingerprinted = false;
        
        m_sink.log("Determining whether the Flash Player plugin is installed using " + m_registrySource + " and " + m_fileVersionSource + " (ocx path in registry)");

        // Should only be one, but want to check both paths
        for (String path : getPaths())
        {
            try
            {
                m_sink.log(1048576L, "Attempting to fingerprint using location: " + path);
                // Each path is tried independently; an exception on one is caught inside the loop,
                // so the next path is still tried.
                IFile dir = m_fileSearchService.getMountedFile(path);
                
                // A null directory skips listing for this path.
                if (dir != null)
                {
                    // find all flash ocx files -- should only be one
                    Iterator<? extends IFile> fileIter = m_fileSearchService.list(dir, new RegexFilenamePatternConstraint(ms_FlashFilter, true));
                    // Every matching file is asserted separately rather than stopping at the
                    // first.
                    while (fileIter.hasNext())
                    {
                        IFile file = fileIter.next();
                        try
                        {
                            m_sink.log(1048576L, "Fingerprinting flash file " + file.getFullName());
                            IVersion version = m_fileVersionService.getFileVersion(file);
                            m_sink.log(524288L, "Flash Player plugin " + version.getVersionString() + " is installed (" + file.getFullName() + ")");

                            assertFingerprint(version, m_fileVersionSource);
                            // Set after assertFingerprint returns, which does not report whether
                            // the collector saved it; a failed save still counts and suppresses
                            // the registry fallback.
                            fingerprinted = true;
                        }
                        catch (IOException | UndefinedFileVersionException e)
                        {
                            m_sink.log(524288L, "Unable to get flash version from file " + file.getFullName() + ": " + e);
                        }
                    }
                }
            }
            catch(IOException | REException e)
            {
                // Covers lookup and listing failures and a regex the constraint rejects, for this
                // path only.
                m_sink.log(524288L, "Unable to fingerprint potential flash file location " + path + ": " + e);
            }
        }
        
        return fingerprinted;
    }
    
    /**
     * Returns one path when the registry gives one, otherwise both fallback folders; e.g. a
     * system32 folder of "C:\Windows\System32" gives "C:\Windows\System32\Macromed\Flash".
     */
    private List<String> getPaths()
    {
        m_sink.log(1048576L, "Get Flash ActiveX install location");
        List<String> paths = new ArrayList<String>();
        IRegistryKey key = RegistryUtils.parseRegistryKey(ms_installPathRegistryKey);
        String path = getStringValue(key, ms_pathName);
        if (path == null)
        {
            paths.add(m_system32Folder + ms_path);
            paths.add(m_syswow64Folder + ms_path);
        }
        else
        {
            paths.add(path);
        }
        
        return paths;
    }

    private void fingerprintFromRegistry()
    {
        // The 64-bit key is consulted only when the first uninstall keys yielded no
        // DisplayVersion.
        if (!fingerprintUninstallKey())
        {
            fingerprintUninstallKey64();
        }
    }
    
    private boolean fingerprintUninstallKey()
    {
        boolean fingerprinted = false;

        m_sink.log(1048576L, "Attempt to fingerprint ActiveX uninstall key");
        
        // Every returned key with a DisplayVersion is asserted, so more than one fingerprint may
        // be saved.
        List<IRegistryKey> keys = RegistryUtils.getSoftwareKeys(ms_uninstallRegistryKey);
        for (IRegistryKey key : keys)
        {
            // program found!
            String version = getStringValue(key, ms_valueName);
            if (version != null)
            {
                m_sink.log(524288L, "Flash Player plugin " + version + " is installed (" + key + ")");

                // The string overload turns comma-separated registry versions into dotted ones
                // before saving.
                assertFingerprint(version, m_registrySource);
                fingerprinted = true;
            }
        }
        
        return fingerprinted;
    }

    private void fingerprintUninstallKey64()
    {
        m_sink.log(1048576L, "Attempt to fingerprint ActiveX 64 bit uninstall key");
        // Parsed directly rather than expanded through getSoftwareKeys, so only this one key is
        // examined.
        IRegistryKey key = RegistryUtils.parseRegistryKey(ms_uninstall64RegistryKey);
        String version = getStringValue(key, ms_valueName);
        if (version != null)
        {
            m_sink.log(524288L, "Flash Player plugin " + version + " is installed (" + key + ")");

            assertFingerprint(version, m_registrySource);
        }
    }
}
