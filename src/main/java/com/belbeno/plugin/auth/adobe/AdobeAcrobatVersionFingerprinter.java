/*
 * Reads the installed Acrobat version on Windows in three steps: read the install directory from a
 * named value under the uninstaller key given at construction, append the relative executable
 * path, then resolve that file on the mounted file system and ask the versioning service for its
 * version. Failures raised as RegistryException, IOException or UndefinedFileVersionException are
 * logged rather than propagated and turn into a null result, so getVersion returns null whenever
 * any step fails.
 */
package com.belbeno.plugin.auth.adobe;

import com.belbeno.fingerprint.IVersion;
import com.belbeno.io.IFile;
import com.belbeno.io.ISearchableFileSystem;
import com.belbeno.io.IVersioningFileSystem;
import com.belbeno.io.UndefinedFileVersionException;
import com.belbeno.log.ILogSink;
import com.belbeno.winreg.IRegistryKey;
import com.belbeno.winreg.IRegistryValue;
import com.belbeno.winreg.IWindowsRegistryService;
import com.belbeno.winreg.RegistryException;
import com.belbeno.winreg.RegistryUtils;

import java.io.IOException;
import java.util.Objects;

/*
 * This class is responsible for actually reading the version information of Acrobat for fingerprinting.
 */

//TODO: Windows only for now
public class AdobeAcrobatVersionFingerprinter
{
    /**
     * Name of the registry value read under the uninstaller key; its string data is taken as the
     * install directory.
     */
    protected static final String ms_path = "InstallLocation";
    /**
     * Appended to the install directory with no separator added, so the registry value must end in
     * a backslash; for example "C:\Apps\Adobe\" becomes "C:\Apps\Adobe\Acrobat\Acrobat.exe".
     */
    protected static final String ms_acrobatPath = "Acrobat\\Acrobat.exe";
    
    private final IWindowsRegistryService m_registryService;
    private final ISearchableFileSystem m_fileSearchService;
    private final IVersioningFileSystem m_fileVersionService;
    private final String m_fileVersionSource;
    /**
     * Full registry key text, parsed by RegistryUtils on each lookup rather than once here.
     */
    private final String m_uninstallerKey;
    private final ILogSink m_sink;
    
    /**
     * Every argument is required; a null throws NullPointerException carrying the matching
     * message.
     */
    public AdobeAcrobatVersionFingerprinter(IWindowsRegistryService registryService, ISearchableFileSystem fileSearchService, IVersioningFileSystem fileVersionService, String fileVersionSource, String uninstallerKey, ILogSink sink) 
    {
        m_registryService = Objects.requireNonNull(registryService, "Registry service required");
        m_fileSearchService = Objects.requireNonNull(fileSearchService, "File search service required");
        m_fileVersionService = Objects.requireNonNull(fileVersionService, "File version service required");
        m_fileVersionSource = Objects.requireNonNull(fileVersionSource, "File version source required");
        m_uninstallerKey = Objects.requireNonNull(uninstallerKey, "Uninstaller key required");
        m_sink = Objects.requireNonNull(sink, "Log sink required");
    }

    /**
     * Callers must handle null: it is returned when no install location is found or the file's
     * version cannot be read.
     */
    public IVersion getVersion() 
    {
        IVersion version = null;

        String path = getPath();
        
        if (path != null)
        {
            version = getVersionFromPath(path);
        }

        return version;
    }
    
    private String getPath()
    {
        m_sink.log(1048576L, "Get Adobe Acrobat install location");
        // Parsed on every call, so a malformed key string fails here rather than at construction.
        IRegistryKey key = RegistryUtils.parseRegistryKey(m_uninstallerKey);
        return getStringValue(key);
    }

    private IVersion getVersionFromPath(String path)
    {
        IVersion version = null;
        try
        {
            // Plain concatenation, so the directory must already end in a separator.
            path = path.concat(ms_acrobatPath);
            m_sink.log(1048576L, "Attempting to find version using location: " + path);
            IFile file = m_fileSearchService.getMountedFile(path);
            version = getVersionFromAcrobatFile(file);
        }
        catch (IOException e)
        {
            // Logs the combined path, so the message shows exactly which file lookup failed.
            m_sink.log(1048576L, m_fileVersionSource, "Unable to find Adobe Acrobat location " + path, e);
        }
        
        return version;
    }
    
    private IVersion getVersionFromAcrobatFile(IFile file)
    {
        IVersion version = null;
        try
        {
            // A file without version information raises UndefinedFileVersionException, which is
            // handled like an I/O error and yields null.
            version = m_fileVersionService.getFileVersion(file);
        }
        catch(IOException | UndefinedFileVersionException e)
        {
            m_sink.log(1048576L, m_fileVersionSource, "Unable to read Adobe Acrobat version from file " + file.getFullName(), e);
        }
        return version;
    }

    /**
     * Returns null when the key does not exist, when the value is absent, or when the registry
     * read throws.
     */
    protected String getStringValue(IRegistryKey key)
    {
        String value = null;
        
        try
        {
            // A missing key yields null without attempting the value read.
            if (m_registryService.doesKeyExist(key))
            {            
                IRegistryValue regValue = m_registryService.getValue(key, ms_path);

                if(regValue != null)
                {
                    value = regValue.getStringValue();
                }
            }
        }
        catch (RegistryException e)
        {
            m_sink.log(131072L, null, "Failed to read value for key \"" + key.getFullName() + "\" and value \"" + ms_path + "\".", e);
        }
        
        return value;
    }
}
