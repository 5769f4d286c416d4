/*
 * Finds the Flash plugin versions bundled with Chrome on a Windows host and saves each one as a
 * software component under the Chrome fingerprint. assertFingerprint gathers candidate
 * manifest.json paths from two sources. On older Windows products it resolves the user's profile
 * directory through the registry ProfileList key and lists the version-named subdirectories of the
 * Chrome PepperFlash folder. It also always tries a path built from Chrome's recorded uninstall
 * string. Each path is read through the first non-null readable file system, its "version" JSON
 * field is parsed, and a Flash fingerprint is saved through the data collector. Failures on either
 * path are logged and give no path or version rather than an exception.
 */
package com.belbeno.plugin.auth.adobe;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belbeno.collector.framework.IDataCollector;
import com.belbeno.fingerprint.Version;
import com.belbeno.fingerprint.software.ISoftwareFingerprint;
import com.belbeno.fingerprint.software.SoftwareFingerprint;
import com.belbeno.fingerprint.system.ISystemFingerprint;
import com.belbeno.io.IFile;
import com.belbeno.io.IFileFilter;
import com.belbeno.io.IReadableFileSystem;
import com.belbeno.io.ISearchableFileSystem;
import com.belbeno.log.ILogSink;
import com.belbeno.net.INetworkNode;
import com.belbeno.search.file.RegexFilenamePatternConstraint;
import com.belbeno.winreg.IRegistryKey;
import com.belbeno.winreg.IRegistryValue;
import com.belbeno.winreg.IWindowsRegistryService;
import com.belbeno.winreg.RegistryException;
import com.belbeno.winreg.RegistryUtils;

import gnu.regexp.REException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * This auth adds a fingerprint for the version of PepperFlash bundled with Chrome
 *
 */
public class WindowsChromeAdobeFlashVersionFingerprinter
{

  /**
   * The network node, source, both fingerprints, the readable service list, the collector and the
   * log sink must not be null. The registry service, system drive and searchable file system may
   * be null; getInstancesOfFlashByUser checks them and skips the User Data search when any is
   * missing.
   */
  public WindowsChromeAdobeFlashVersionFingerprinter(INetworkNode netNode, IWindowsRegistryService regService,
    String source, ISoftwareFingerprint chromeFp, ISystemFingerprint systemFP, String systemDrive,
    List<IReadableFileSystem> readableService, ISearchableFileSystem searchableFileSystem,
    IDataCollector dataCollector, ILogSink logSink)
  {
    m_networkNode = Objects.requireNonNull(netNode, "Exception retrieving network node, object cannot be null.");
    m_regService = regService;
    m_source = Objects.requireNonNull(source, "Exception retrieving source, object cannot be null.");
    m_chromeFingerprint = Objects.requireNonNull(chromeFp, "Exception retrieving the Chrome fingerprint, object cannot be null.");
    m_systemFingerprint = Objects.requireNonNull(systemFP, "Exception retrieving the system fingerprint, object cannot be null.");
    m_systemDrive = systemDrive;
    m_readableService = Objects.requireNonNull(readableService, "Exception retrieving the readable file service list, object cannot be null");
    m_searchableService = searchableFileSystem;
    m_dataCollector = Objects.requireNonNull(dataCollector, "Exception retrieving data collector, object cannot be null.");
    m_logSink = Objects.requireNonNull(logSink, "Exception retrieving logSink, object cannot be null.");
  }

  /**
   * Use IFileSystem resources to fingerprint the version of Flash bundled with Chrome
   * @param sid - SID of the user whose User Data directory may be searched
   * @return true if fingerprint is asserted, false otherwise
   */
  public boolean assertFingerprint(String sid)
  {
    boolean fingerprintAsserted = false;
    ArrayList<String> flashInstances = new ArrayList<>();
    // User Data paths are gathered only when the system product names an older Windows release.
    // They enter the list before the Chrome-derived path, so they are read and saved first.
    if (shouldSearchUserDataDir(m_systemFingerprint.getProduct()))
    {
      flashInstances.addAll(getInstancesOfFlashByUser(sid));
    }

    String pathToManifestFromChromeFingerprint = getPathToManifestFromChromeFingerprint();

    if (pathToManifestFromChromeFingerprint != null)
    {
      flashInstances.add(pathToManifestFromChromeFingerprint);
    }

    // Drops any null path before reading, so the loop below only hands real paths to the readable
    // file system.
    List<String> instances = flashInstances.stream()
      .filter(m -> m != null).collect(Collectors.toList());

    for (String manifestFile : instances)
    {
      Version flashVersion = fingerprintPepperFlashFromReadableFileSystem(manifestFile);
      if (flashVersion != null)
      {
        SoftwareFingerprint fp = new SoftwareFingerprint(1.0, "Adobe", "Internet Client", "Flash", "Flash", flashVersion);
        // The result becomes true if at least one save succeeds. A version that cannot be read, or
        // a failed save, does not stop the remaining paths from being tried.
        if (m_dataCollector.saveSoftwareComponent(m_networkNode, fp, m_chromeFingerprint, m_source, m_logSink))
        {
          fingerprintAsserted = true;
        }
      }
    }

    return fingerprintAsserted;
  }

  /**
   * Use the first available IReadableFileSystem service to open a PepperFlash manifest
   * @param filePath - path of the manifest.json file
   * @return PepperFlash Version, null if it cannot be read
   */
  protected Version fingerprintPepperFlashFromReadableFileSystem(String filePath)
  {
    // Only the first non-null service in the list is used. If the list holds none, result is null
    // and readManifestFile returns null without reading anything.
    IReadableFileSystem result = m_readableService.stream().filter(service -> service != null).findFirst().orElse(null);
    return readManifestFile(result, filePath);
  }

  /**
   * Reads the whole file into memory, parses it as JSON and builds a Version from the top-level
   * "version" field. A missing file, a missing key or an IOException is logged and yields null.
   */
  protected Version readManifestFile(IReadableFileSystem readableService, String filePath)
  {
    Version flashVersion = null;
    if (readableService != null && filePath != null)
    {
      try
      {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IFile file = readableService.getFileIdentifier(null, filePath);
        if (file != null)
        {
          readableService.getFile(file, out);
          ObjectMapper mapper = new ObjectMapper();
          JsonNode input = mapper.readTree(out.toString());
          if (input.has(JKEY_VERSION))
          {
            flashVersion = new Version(input.get(JKEY_VERSION).toString().replace("\"", "")); // strip the JSON quotes around the value
          }
          else
          {
            m_logSink.log(1048576L, "Could not retrieve Adobe Flash version from file. Expected key (" + JKEY_VERSION + ") does not exist");
          }
        }
        else
        {
          m_logSink.log(1048576L, "Could not find a json object to work with, path not found");
        }
      }
      catch (IOException e)
      {
        // Malformed JSON from readTree also ends up here, since Jackson's parse exceptions extend
        // IOException.
        m_logSink.log(262144L, "Failed to fingerprint Adobe Flash instance from " + filePath);
        m_logSink.log(1048576L, "Unable to read " + filePath + " - error: " + e.getLocalizedMessage());
      }
    }
    return flashVersion;
  }

  /**
   * This method attempts to build a path to the PepperFlash directory from the Chrome uninstall string
   * @return the path to the PepperFlash manifest.json file, null if path cannot be constructed
   */
  protected String getPathToManifestFromChromeFingerprint()
  {
    String filePath = null;
    // sample - "C:\Program Files (x86)\Google\Chrome\Application\55.0.2883.87\Installer\setup.exe" --uninstall --multi-install --chrome --system-level
    String chromeUninstallString = m_dataCollector.getSoftwareProperty(m_networkNode, (SoftwareFingerprint) m_chromeFingerprint, "uninstallString", m_logSink);
    if (chromeUninstallString != null)
    {
      int lastIndex = chromeUninstallString.lastIndexOf(UNINSTALL_STRING_LAST_INDEX);
      if (lastIndex != -1)
      {
        // Traced on the sample above: the leading quote is skipped and the substring stops just
        // before the last "\Installer\setup.exe", giving C:\Program Files
        // (x86)\Google\Chrome\Application\55.0.2883.87. Appending the relative path then yields
        // that folder plus \PepperFlash\manifest.json. An uninstall string without the installer
        // suffix leaves the result null.
        filePath = chromeUninstallString.substring(chromeUninstallString.startsWith("\"") ? 1 : 0, lastIndex) + PEPPERFLASH_RELATIVE_PATH;
      }
    }
    return filePath;
  }

  /**
   * Check the system fingerprint product to determine if enumerating the PepperFlash instances in User Data directory is necessary
   * @param systemFingerprintProduct - system fingerprint product
   * @return true if PepperFlash components should be enumerated in the User Data directory (OS: XP, Vista, or Server 2003 | 2008)
   */
  protected boolean shouldSearchUserDataDir(String systemFingerprintProduct)
  {
    // find() matches anywhere in the product name, so "Windows XP Professional" qualifies. The
    // pattern's lookahead excludes "Server 2008 R2", while plain "Server 2008" and "Server 2003"
    // still match.
    Matcher match = ms_oldWindowsSystems.matcher(systemFingerprintProduct);

    if (match.find())
    {
      m_logSink.log(1048576L, "Should attempt to enumerate PepperFlash instances in User Data (Win OS product: " + systemFingerprintProduct + ")");
      return true;
    }
    else
    {
      m_logSink.log(1048576L, "Skipping enumeration of PepperFlash instances in User Data (Win OS product: " + systemFingerprintProduct + ")");
      return false;
    }
  }

  /**
   * Looks up the user's ProfileImagePath under ProfileList plus the SID and returns the Chrome
   * PepperFlash folder beneath it, ending in a backslash. A registry error or a missing value
   * gives null.
   */
  protected String getUserDataDirectory(String sid)
  {
    String directoryPath = null;
    IRegistryKey userPathKey = RegistryUtils.parseRegistryKey(PATH_KEY + sid);
    try
    {
      // The registry service may give no value for a profile without ProfileImagePath.
      IRegistryValue value = m_regService.getValue(userPathKey, "ProfileImagePath");
      String result = value == null ? null : value.getStringValue();
      if (result != null)
      {
        if (result.contains(SYSTEM_DRIVE_WIN_ENV_VAR))
        {
          // Example: with m_systemDrive "C:", a value of "%SystemDrive%\Users\x" becomes
          // "C:\Users\x", and the returned path becomes
          // C:\Users\x\AppData\Local\Google\Chrome\User Data\PepperFlash\.
          result = result.replace(SYSTEM_DRIVE_WIN_ENV_VAR, m_systemDrive);
        }

        m_logSink.log(1048576L, "Determining Flash plugin for Chrome using: " + m_source);
        directoryPath = result + DIRECTORY_PATH;
      }
      else
      {
        m_logSink.log(1048576L, "Failed to extract key value from the registry, parameter is null");
      }
    }
    catch (RegistryException e)
    {
      m_logSink.log(1048576L, "Failed to successfully build file path to PepperFlash directory: " + e.getLocalizedMessage());
    }
    return directoryPath;
  }

  /**
   * Returns the manifest.json paths found in each version-named subdirectory of directoryPath.
   * directoryPath must end with a separator, because child names are appended to it directly.
   */
  protected ArrayList<String> getPathsToManifestFromUserDataDirectory(String directoryPath)
  {
    ArrayList<String> pathsToManifests = new ArrayList<>();

    try
    {
      IFileFilter dirFilter = new RegexFilenamePatternConstraint("\\d+\\.\\d+\\.\\d+\\.\\d+$", false);
      IFile pepperFlashRootDir = m_searchableService.getMountedFile(directoryPath);
      IFileFilter fileFilter = new RegexFilenamePatternConstraint("manifest\\.json$", true);

      if (pepperFlashRootDir != null)
      {
        // list the version directories --> collect the manifest.json path in each
        m_searchableService.list(pepperFlashRootDir, dirFilter).forEachRemaining(directory -> {
            String flashInstanceDirName = directoryPath + directory.getName();
            IFile flashInstance = null;

            // The IOException has to be caught inside the lambda because forEachRemaining takes a
            // Consumer, which cannot throw checked exceptions. Catching it here also lets one
            // unreadable version directory be skipped while the others are still listed.
            try
            {
              flashInstance = m_searchableService.getMountedFile(flashInstanceDirName);
              m_searchableService.list(flashInstance, fileFilter).forEachRemaining(instance ->
                pathsToManifests.add(flashInstanceDirName + "\\" + instance.getName()));
            }
            catch (IOException e)
            {
              m_logSink.log(262144L, "Error accessing PepperFlash instance directory: " + directoryPath);
              m_logSink.log(1048576L, "Could not access " + directoryPath + ": " + e);
            }
        });
      }
    }
    catch (IOException | REException e)
    {
      // REException can come from building the regex filters, and IOException from mounting or
      // listing the root. Either way the method returns whatever was collected before the failure,
      // usually an empty list.
      m_logSink.log(1048576L, "Error accessing directory: " + e);
      m_logSink.log(1048576L, "Could not access " + directoryPath + ": " + e);
    }

    return pathsToManifests;
  }

  /**
   * Get paths of PepperFlash instances in a CurrentUser's Local AppData directory
   * @param sid - SID to specify the registry key for the user
   * @return list of manifest.json paths in CurrentUser\AppData\Local\Google\Chrome\User_Data\PepperFlash
   */
  private ArrayList<String> getInstancesOfFlashByUser(String sid)
  {
    // Returns an empty list, after logging why, when the SID, searchable service, system drive or
    // registry service is missing, or when the profile directory cannot be resolved.
    ArrayList<String> flashInstances = new ArrayList<>();

    if (sid != null && m_searchableService != null && m_systemDrive != null && m_regService != null)
    {
      String userDataDirectory = getUserDataDirectory(sid);
      if (userDataDirectory != null)
      {
        flashInstances = getPathsToManifestFromUserDataDirectory(userDataDirectory);
      }
      else
      {
        m_logSink.log(262144L, "Cannot retrieve User Data directory");
      }
    }
    else
    {
      m_logSink.log(262144L, "Cannot enumerate PepperFlash instances in User Data via SearchableService");
    }

    return flashInstances;
  }

  /**
   * Windows OS products whose User Data directory should be searched for PepperFlash
   */
  private static final Pattern ms_oldWindowsSystems = Pattern.compile("(XP|Vista|Server\\s(?:2003|2008(?!\\sR2)))");

  private final INetworkNode m_networkNode;
  private final IWindowsRegistryService m_regService;
  private final String m_source;
  private final String m_systemDrive;
  private final ISoftwareFingerprint m_chromeFingerprint;
  private final ISystemFingerprint m_systemFingerprint;
  private final List<IReadableFileSystem> m_readableService;
  private final ISearchableFileSystem m_searchableService;
  private final IDataCollector m_dataCollector;
  private final ILogSink m_logSink;

  private static final String JKEY_VERSION = "version";
  /**
   * Matched at its last occurrence in the uninstall string; the text before it is taken as the
   * Chrome version folder.
   */
  private static final String UNINSTALL_STRING_LAST_INDEX = "\\Installer\\setup.exe";
  private static final String PEPPERFLASH_RELATIVE_PATH = "\\PepperFlash\\manifest.json";
  private static final String PATH_KEY = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\ProfileList\\";
  /**
   * The trailing backslash lets version directory names be appended directly when the folder is
   * listed.
   */
  private static final String DIRECTORY_PATH = "\\AppData\\Local\\Google\\Chrome\\User Data\\PepperFlash\\";
  private static final String SYSTEM_DRIVE_WIN_ENV_VAR="%SystemDrive%";
}
