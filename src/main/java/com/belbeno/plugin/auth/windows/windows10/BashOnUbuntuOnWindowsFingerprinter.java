package com.belbeno.plugin.auth.windows.windows10;

import com.belbeno.collector.framework.IDataCollector;
import com.belbeno.fingerprint.Version;
import com.belbeno.fingerprint.software.IClassConstants;
import com.belbeno.fingerprint.software.IFamilyConstants;
import com.belbeno.fingerprint.software.SoftwareFingerprint;
import com.belbeno.io.IFile;
import com.belbeno.io.IReadableFileSystem;
import com.belbeno.io.LineInputStream;
import com.belbeno.io.TimeoutInputStream;
import com.belbeno.log.ILogSink;
import com.belbeno.net.INetworkNode;
import com.belbeno.winreg.IRegistryKey;
import com.belbeno.winreg.IRegistryValue;
import com.belbeno.winreg.IWindowsRegistryService;
import com.belbeno.winreg.RegistryException;
import com.belbeno.winreg.RegistryUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fingerprints Bash only when all of these hold: developer options are on, the LXSS package state
 * matches, the installing user's State value is "1", and a bash entry with a version is found in
 * that user's dpkg status file.
 */
public class BashOnUbuntuOnWindowsFingerprinter {

    private final INetworkNode                   m_node;
    private final IWindowsRegistryService        m_registryService;
    private final String                         m_registrySource;
    private final IReadableFileSystem            m_readableService;
    private final IDataCollector                 m_collector;
    private final ILogSink                       m_sink;

    private static final String DEVELOPER_OPTION_REGISTRY_KEY_PATH = "HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Windows\\CurrentVersion\\AppModelUnlock";
    /**
     * The key path names one exact package. A package registered under any other name under
     * Packages is not found.
     */
    private static final String LXSS_ENABLE_REGISTRY_KEY_PATH      = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Component Based Servicing\\Packages\\Microsoft-Windows-Lxss-Package~31bf3856ad364e35~amd64~~10.0.14393.0";
    private static final String HKEY_USERS = "HKEY_USERS\\";
    private static final String RELATIVE_UM_LINUX_INSTALLED_PATH = "\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Lxss";
    private static final String PROFILE_LIST = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion\\ProfileList\\";
    private static final String DPKG_LOCATION = "\\AppData\\Local\\lxss\\rootfs\\var\\lib\\dpkg\\status";

    /* LXSS value is used to detect whether the Linux Kernel on Windows service is enabled
     */
    private static final String REGISTRY_VALUE_ENABLED = "1";

    /**
     * Compared as an exact string against the CurrentState value, so any other text form of the
     * value does not match.
     */
    private static final String LXSS_ENABLED            = "112";
    /**
     * The version is taken by position, not by search. It is the ninth line after the "Package:
     * bash" line, because getVersion calls readLine nine times (i = 1 to 9) and matches only the
     * last line read.
     */
    private static final int PACKAGE_TO_VERSION         = 10;
    private static final int LINE_TIMEOUT               = 10;
    private static final int STREAM_TIMEOUT             = 1000;

    public BashOnUbuntuOnWindowsFingerprinter(final INetworkNode node, final IWindowsRegistryService registryService,
                                              final String registrySource, final IReadableFileSystem readableService,
                                              final IDataCollector collector, final ILogSink sink) {
        m_node = Objects.requireNonNull(node, "INetworkNode required");
        m_registryService = Objects.requireNonNull(registryService, "Registry service required");
        m_registrySource = Objects.requireNonNull(registrySource, "Registry source required");
        m_readableService = Objects.requireNonNull(readableService, "Readable file service list required");
        m_collector = Objects.requireNonNull(collector, "Data collector required");
        m_sink = Objects.requireNonNull(sink, "Log sink required");
    }

    /**
     * Checks registry to see if bash on ubuntu on windows is running and saves
     * the software fingerprint to the database.
     */
    public boolean assertFingerprint() {
        boolean fingerprinted = false;
        m_sink.log("Starting Bash on Ubuntu on Windows fingerprint");
        // Short-circuit evaluation: the LXSS key is read only when developer options are enabled.
        if(areDeveloperOptionsEnabled() && isLxssEnabled()){
            final String installUserSid = getLxssInstallUser();
            final Version bashVersion = getBashVersion(installUserSid);

            // Both the install check and a parsed version are required. A failure in either one
            // means nothing is saved and the method returns false.
            if(isUserModeLinuxInstalled(installUserSid) && bashVersion != null) {
                SoftwareFingerprint fp = new SoftwareFingerprint(1.0, "Linux", IClassConstants.UNKNOWN, IFamilyConstants.UNKNOWN, "Bash", bashVersion);
                if (m_collector.saveSoftwareFingerprint(m_node, fp, m_registrySource, m_sink)) {
                    fingerprinted = true;
                    m_sink.log("Successfully fingerprinted Bash on Ubuntu on Windows.");
                } else {
                    m_sink.log(131072L, "Failed to save software fingerprint");
                }
            }
        }
        return fingerprinted;
    }


    /**
     * Get a string value from the registry.
     *
     * @param key the registry key from which the value will be queried
     * @param valueName the name of the value to query
     *
     * @return the string value or null if it does not exist or there is a
     * problem retrieving it
     */
    public String getStringValue(final IRegistryKey key, final String valueName) {
        // Never throws RegistryException. A missing key, a missing value and a read failure all
        // give null, and only the read failure is logged.
        String value = null;
        try {
            if (m_registryService.doesKeyExist(key)) {
                final IRegistryValue regValue = m_registryService.getValue(key, valueName);
                if (regValue != null) {
                    value = regValue.getStringValue();
                }
            }
        } catch (RegistryException e) {
            m_sink.log(1048576L, null, "Failed to read value for key \"" + key.getFullName() + "\" and value \""
                    + valueName + "\"" + ".", e);
        }

        return value;
    }

    /**
     * Reads the registry for Developer Options of run applications, which is
     * required for Bash on Ubuntu on Windows.
     * @return true or false
     */
    private boolean areDeveloperOptionsEnabled(){
        boolean devEnabled = false;
        final IRegistryKey key = RegistryUtils.parseRegistryKey(DEVELOPER_OPTION_REGISTRY_KEY_PATH);

        final String allTrustedApps = getStringValue(key, "AllowAllTrustedApps");
        final String devWithoutDevLicense = getStringValue(key, "AllowDevelopmentWithoutDevLicense");

        //Developer options are enabled if both of these value exists and have a value of 1
        if (allTrustedApps == null || devWithoutDevLicense == null) {
            m_sink.log(1048576L, "Failed to read Developer Options registry key from " + m_registrySource );
        } else if(allTrustedApps.equals(REGISTRY_VALUE_ENABLED) && devWithoutDevLicense.equals(REGISTRY_VALUE_ENABLED)){
            devEnabled = true;
        }
        return devEnabled;
    }

    /**
     * Retrieves the state value of of Bash on Ubuntu in the regitry and returns
     * true if it equals LXSS_ENABLED.
     * @return true if LXSS_ENABLED, false if not
     */
    private boolean isLxssEnabled() {
        boolean lxssEnabled = false;
        final IRegistryKey key = RegistryUtils.parseRegistryKey(LXSS_ENABLE_REGISTRY_KEY_PATH);

        final String currentState = getStringValue(key, "CurrentState");

        if (currentState == null) {
            m_sink.log(1048576L, "Failed to read state of LXSS registry key from " + m_registrySource);
        } else if (currentState.equals(LXSS_ENABLED)) {
            lxssEnabled = true;
        }

        return lxssEnabled;
    }

    /**
     * Retrieves the SID of the user who installed Bash on Ubuntu on Windows.
     * @return install user SID
     */
    private String getLxssInstallUser(){
        final IRegistryKey key = RegistryUtils.parseRegistryKey(LXSS_ENABLE_REGISTRY_KEY_PATH);

        return getStringValue(key, "InstallUser");
    }

    /**
     * Checks the registry of the installing user to verify that User Mode Linux
     * is installed.
     * @param sid string of the Security Identifier of the installing user
     * @return true if UserModeLinux state is 1
     */
    private boolean isUserModeLinuxInstalled(final String sid){
        boolean umLinuxInstalled = false;
        // For example, a SID of S-1-5-21-1 gives
        // HKEY_USERS\S-1-5-21-1\SOFTWARE\Microsoft\Windows\CurrentVersion\Lxss.
        final IRegistryKey key = RegistryUtils.parseRegistryKey(HKEY_USERS + sid + RELATIVE_UM_LINUX_INSTALLED_PATH);
        final String umLinuxState = getStringValue(key, "State");

        if (umLinuxState == null) {
            m_sink.log(1048576L, "Failed to read state of UserModeLinux registry key from " + m_registrySource);
        } else if (umLinuxState.equals(REGISTRY_VALUE_ENABLED)) {
            umLinuxInstalled = true;
        }
        return umLinuxInstalled;
    }

    /**
     * Gets the version of Bash on Ubuntu on Windows from the dpkg status file.
     * @param sid string of Security Identifier of Bash on Ubuntu on Windows install user
     * @return The version of Bash on the asset or null if not installed or unable to be
     * determined
     */
    private Version getBashVersion(final String sid){

        final IRegistryKey key = RegistryUtils.parseRegistryKey(PROFILE_LIST+sid);
        final String userPath = getStringValue(key, "ProfileImagePath");

        final String dpkgStatusPath = userPath + DPKG_LOCATION;

        return parseStatusFile(dpkgStatusPath);
    }

    /**
     * Takes the data from the dpkg status file and determines if Bash is installed.
     * If bash is installed then it sets its version to the Version variable.
     * @param filePath the location of the dpkg status file
     *
     * @return the bash version, or null if it could not be determined
     */
    private Version parseStatusFile(String filePath) {
        Version bashVersion = null;

        if ((m_readableService == null) || (filePath == null)){
            return bashVersion;
        }

        try {
            // The whole file is copied into memory first, so the stream and line timeouts apply to
            // reading that buffer.
            final LineInputStream lines = getLineInputStream(filePath);
            // Order matters: getPackageLine consumes lines up to and including the bash Package
            // line, and getVersion counts its lines from that point.
            if (getPackageLine(lines)) {
                bashVersion = getVersion(lines);
            }
        }
        catch (IOException e) {
            m_sink.log(1048576L, null, "Exception during Bash on Ubuntu on Windows version fingerprinting, cannot open dpkg status file.", e);
        }

        return bashVersion;
    }

    /**
     * Converts the dpkg file to an inputstream and creates a linen inputstream
     * @param filePath the location of the dpkg file that will be converted
     *
     * @return a line input stream from the dpkg file
     */
    private LineInputStream getLineInputStream(String filePath) throws IOException{
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IFile file = m_readableService.getFileIdentifier(null, filePath);
        m_readableService.getFile(file, out);
        final TimeoutInputStream timeoutStream = new TimeoutInputStream(new ByteArrayInputStream(out.toByteArray()), m_sink);
        timeoutStream.setTimeout(STREAM_TIMEOUT);
        final LineInputStream lines = new LineInputStream(timeoutStream);
        lines.setMaxLineReadTime(LINE_TIMEOUT);

        return lines;
    }

    /**
     * Determines if dpkg file package name equals bash.
     * @param lines dpkg file converted into a line input stream
     *
     * @return true if bash, false otherwise
     */
    private boolean getPackageLine(LineInputStream lines) throws IOException{
        boolean foundBashPackage = false;

        String line;
        while ((line = lines.readLine()) != null) {
            final Matcher matcher = PACKAGE_LINE_PATTERN.matcher(line);
            // matches() requires the whole line to match. "Package: bash" matches, but "Package:
            // bash-completion" does not.
            if (matcher.matches()) {
                foundBashPackage = true;
                break;
            }
        }
        return foundBashPackage;
    }

    /**
     * Converts dpkg file to version
     * @param lines linenInputStream of dpkg file
     *
     * @return version of bash
     */
    private Version getVersion(LineInputStream lines) throws IOException{
        Version bashVersion = null;
        String line = "";

        for(int i = 1; i < PACKAGE_TO_VERSION; i++){
            line = lines.readLine();
        }

        // The version line is expected at this fixed offset. If that line holds another field, or
        // the file ends before it, the result is null and the failure is logged.
        final Matcher matcher = VERSION_LINE_PATTERN.matcher(line == null ? "" : line);
        if (matcher.matches()) {
            // Group 1 is the first non-blank token, which must end the line. For example,
            // "Version: 4.3-14ubuntu1" gives "4.3-14ubuntu1".
            bashVersion = new Version(matcher.group(1));
        } else {
            m_sink.log(1048576L, "Unable to determine bash version from dpkg status file from " + m_readableService);
        }
        return bashVersion;
    }

    private static final Pattern PACKAGE_LINE_PATTERN = Pattern.compile("^Package:\\s*bash");
    private static final Pattern VERSION_LINE_PATTERN = Pattern.compile("^Version:\\s*([\\S]+)");
}
