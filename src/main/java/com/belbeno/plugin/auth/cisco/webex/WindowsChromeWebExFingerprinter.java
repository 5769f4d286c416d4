/*
 * Detects the Cisco WebEx extension in a user's Chrome profiles and saves one software fingerprint
 * for each extension subfolder that holds a manifest. fingerprint tries the newer AppData
 * user-data folder first and falls back to the older Local Settings folder only when the first
 * saved nothing. fingerprintProfiles lists profile folders named Default or Profile N, and
 * fingerprintExtension walks the extension's subfolders under each one. getVersion reads the
 * version field from each manifest.json with Jackson. Each stage returns whether any collector
 * save returned true, and these results are combined with OR on the way back up.
 */
package com.belbeno.plugin.auth.cisco.webex;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belbeno.collector.framework.IDataCollector;
import com.belbeno.fingerprint.IVersion;
import com.belbeno.fingerprint.Version;
import com.belbeno.fingerprint.software.SoftwareFingerprint;
import com.belbeno.io.IFile;
import com.belbeno.io.IReadableFileSystem;
import com.belbeno.io.ISearchableFileSystem;
import com.belbeno.log.ILogSink;
import com.belbeno.net.INetworkNode;
import com.belbeno.search.file.RegexFilenamePatternConstraint;

import gnu.regexp.REException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Objects;

public class WindowsChromeWebExFingerprinter
{
  private final INetworkNode m_networkNode;
  private final IReadableFileSystem m_readableService;
  private final ISearchableFileSystem m_searchableFileSystem;
  private final String m_source;
  private final IDataCollector m_dataCollector;
  private final ILogSink m_sink;

  
  private static final String APPDATA_LOCATION       = "\\AppData\\Local\\Google\\Chrome\\User Data";
  private static final String APPLICATION_DATA       = "\\Local Settings\\Application Data\\Google\\Chrome\\User Data";
  protected static final String EXTENSION_DIR        = "Extensions\\jlhmfgmfgeifomenelglieieghnjghma";
  protected static final String MANIFEST_FILE        = "manifest.json";
  /**
   * Matches profile folder names such as Default or Profile 3; the pattern is anchored only at the
   * end.
   */
  private static final String PROFILE_FILTER         = "(Default|Profile\\s\\d+)$";
  private static final String VERSION_KEY            = "version";
  
  
  public WindowsChromeWebExFingerprinter(INetworkNode networkNode, IReadableFileSystem readableService,
                                         ISearchableFileSystem searchableFileSystem, String source,
                                         IDataCollector dataCollector, ILogSink logSink)
  {
    m_networkNode = Objects.requireNonNull(networkNode, "network node cannot be null");
    m_readableService = Objects.requireNonNull(readableService, "readable file service cannot be null");
    m_searchableFileSystem = Objects.requireNonNull(searchableFileSystem, "searchable file service cannot be null");
    m_source = Objects.requireNonNull(source, "source cannot be null");
    m_dataCollector = Objects.requireNonNull(dataCollector, "data collector cannot be null");
    m_sink = Objects.requireNonNull(logSink, "log sink cannot be null");
  }
  
  
  public void fingerprint(String sid, String userPath) {

    m_sink.log(1048576L, "Determining if Cisco WebEx plugin is active for user " + sid);
    
    // The fallback runs only when the first location yields no saved fingerprint, whether the
    // folder lookup returned null, no profile matched, or an error was logged.
    if (! fingerprintProfiles(userPath + APPDATA_LOCATION))
    {
      fingerprintProfiles(userPath + APPLICATION_DATA);
    }
  }
  

  private boolean fingerprintProfiles(String path) {
    boolean fingerprinted = false;
    try
    {
      m_sink.log(1048576L, "Attempting to fingerprint using location: " + path);

      // A null result is logged and leads to false, which lets fingerprint try the other location.
      IFile userDataDir = m_searchableFileSystem.getMountedFile(path);

      if (userDataDir != null) {
        Iterator<? extends IFile> fileIter = m_searchableFileSystem.list(userDataDir, new RegexFilenamePatternConstraint(PROFILE_FILTER, true));
        while (fileIter.hasNext())
        {
          // |= lets the loop visit every profile even after one has already succeeded.
          fingerprinted |= fingerprintExtension(fileIter.next());
        }
      } else {
        m_sink.log(1048576L, "Could not open directory: " + path);
      }
    }
    catch (IOException | REException e)
    {
      m_sink.log(1048576L, null, "Failed attempting to fingerprint Cisco WebEx plugin for chrome", e);
    }
    return fingerprinted;
  }

  private boolean fingerprintExtension(IFile profileDir) throws IOException {

    boolean fingerprinted = false;

    m_sink.log(1048576L, "Using profile: " + profileDir.toString());

    // The extension folder is looked up by its fixed ID inside the profile, and each subfolder
    // beneath it is checked for its own manifest.json.
    IFile extensionDir = m_searchableFileSystem.getFileIdentifier(profileDir, EXTENSION_DIR);
    if (extensionDir != null)
    {
      Iterator<? extends IFile> folderIter = m_searchableFileSystem.list(extensionDir, null);

      while (folderIter.hasNext()) {
        IFile dir = folderIter.next();
        IFile manifestFile = m_searchableFileSystem.getFileIdentifier(dir, MANIFEST_FILE);

        if (manifestFile != null) {
          IVersion version = null;

          // Jackson's parse errors are IOException subclasses, so malformed JSON is logged here
          // instead of ending the scan of this profile.
          try {
          version = getVersion(manifestFile);
          }
          catch (IOException e) {
            m_sink.log(1048576L, null, "Failed to read manifest file : " + manifestFile.toString(), e);
          }
          finally {
            // Because this sits in finally, a fingerprint is saved for every manifest found, with
            // a null version when reading failed or the manifest had no version key.
            SoftwareFingerprint fp = new SoftwareFingerprint(1.0d, "Cisco", "Internet Client", "Cisco WebEx", "WebEx Browser Extension for Chrome", version);
            // OR keeps the result true once any manifest's fingerprint was saved.
            fingerprinted |= m_dataCollector.saveSoftwareFingerprint(m_networkNode, fp, m_source, m_sink);
          }
        } else {
          m_sink.log(1048576L, "Could not open manifest file : " + dir.toString() + '\\' + MANIFEST_FILE);
        }
      }
    } else {
      m_sink.log(1048576L, "Could not open directory: " + profileDir.toString() + '\\' + EXTENSION_DIR);
    }

    return fingerprinted;
  }

  /**
   * Reads the whole manifest into memory and returns its version field as text; for example,
   * {"version": "2.1.0"} gives new Version("2.1.0"), and without that key the method returns null.
   */
  private IVersion getVersion(IFile manifest) throws IOException {
    IVersion version = null;

    try (ByteArrayOutputStream fileContent = new ByteArrayOutputStream()) {
      m_readableService.getFile(manifest, fileContent);

      ObjectMapper mapper = new ObjectMapper();
      JsonNode input = mapper.readTree(fileContent.toByteArray());

      if (input.has(VERSION_KEY))
      {
        version = new Version(input.get(VERSION_KEY).asText());
      }
    }

    return version;
  }
}
