package com.belbeno.plugin.auth.docker;

import com.amazonaws.util.StringUtils;
import com.belbeno.collector.framework.IDataCollector;
import com.belbeno.fingerprint.Version;
import com.belbeno.fingerprint.software.SoftwareFingerprint;
import com.belbeno.log.ILogSink;
import com.belbeno.net.INetworkNode;
import com.belbeno.winreg.IRegistryKey;
import com.belbeno.winreg.IWindowsRegistryService;
import com.belbeno.winreg.RegistryException;
import com.belbeno.winreg.RegistryUtils;

import java.util.Iterator;
import java.util.Objects;
import java.util.regex.Pattern;

public class DockerFingerprinterWindows
{

    private final INetworkNode m_node;
    private final IDataCollector m_dataCollector;
    private final IWindowsRegistryService m_regService;
    private final String m_source;
    private final ILogSink m_log;
    private final String m_uninstallDisplayName;
    private final String m_uninstallDisplayVersion;

    private static final String DOCKER_REG_LOCATION = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Docker Inc.\\Docker";

    /**
     * Constructor for the Docker fingerprinter.
     *
     * @param node the network node, not null
     * @param dataCollector the data collector, not null
     * @param windowsRegistryService the Windows registry service, not null
     * @param source the source plugin, not null
     * @param log the log sink, not null
     * @param uninstallDisplayName a string to indicate if this is a Toolbox install, not null
     * @param uninstallDisplayVersion the version of the Docker install, not null
     */
    public DockerFingerprinterWindows(
            final INetworkNode node,
            final IDataCollector dataCollector,
            final IWindowsRegistryService windowsRegistryService,
            final String source,
            final ILogSink log,
            final String uninstallDisplayName,
            final String uninstallDisplayVersion)
    {
        m_node = Objects.requireNonNull(node, "node cannot be null.");
        m_dataCollector = Objects.requireNonNull(dataCollector, "dataCollector cannot be null.");
        m_regService = Objects.requireNonNull(windowsRegistryService, "regService service cannot be null.");
        m_source = Objects.requireNonNull(source, "source cannot be null.");
        m_log = Objects.requireNonNull(log, "logSink cannot be null.");
        m_uninstallDisplayName = Objects.requireNonNull(uninstallDisplayName, "uninstallDisplayName cannot be null.");
        m_uninstallDisplayVersion = Objects.requireNonNull(uninstallDisplayVersion, "uninstallDisplayVersion cannot be null.");
    }

    /**
     * Toolbox installs use only the uninstall version and skip the registry. Otherwise one
     * fingerprint is asserted per subkey under DOCKER_REG_KEY. Returns true if any save succeeded,
     * and false without logging when the key is absent.
     */
    public boolean fingerprint()
    {
        if (isDockerToolboxInstall())
        {
            // Toolbox installs are fingerprinted from the version under the
            // uninstall registry node.
            return assertDockerFingerprint(m_uninstallDisplayVersion);
        }
        boolean assertedFingerprint = false;
        try
        {
            if (m_regService.doesKeyExist(DOCKER_REG_KEY))
            {
                Iterator<String> dockerMajVersions = m_regService.getSubKeyNames(DOCKER_REG_KEY);
                while (dockerMajVersions.hasNext())
                {
                    // The non-short-circuit |= keeps trying every subkey after one succeeds. A
                    // null version from getRegValue just adds false.
                    assertedFingerprint |= assertDockerFingerprint(getRegValue(dockerMajVersions.next()));
                }
            }
        }
        catch (RegistryException ex)
        {
            // the major versions could not be read from the registry
            m_log.log(524288L, m_source, "Could not fingerprint Docker");
            // A registry failure ends the loop, but fingerprints already saved still count in the
            // result.
            m_log.log(1048576L, m_source, "Could not fingerprint Docker: ", ex);
        }
        return assertedFingerprint;
    }

    /**
     * Determines whether this installation is a Docker Toolbox installation.
     *
     * @return true if it is Toolbox, else false
     */
    protected boolean isDockerToolboxInstall()
    {
        // find() with the ^ anchor requires the name to start with "Docker", one whitespace
        // character, then "Toolbox". It is case-sensitive: "Docker Toolbox 1.8" matches, "Install
        // Docker Toolbox" does not.
        return DOCKER_TOOLBOX_PATTERN.matcher(m_uninstallDisplayName).find();
    }

    /**
     * Obtains the "Version" value of this node.
     * Return null if no such value exists.
     */
    private final String getRegValue(String majVersion)
    {
        String version = null;
        // The subkey name is appended to the base path, so majVersion "17" reads the "Version"
        // value under "...\Docker Inc.\Docker\17".
        String key = DOCKER_REG_LOCATION + "\\" + majVersion;
        String fullPathToRegValue = DOCKER_REG_LOCATION + "\\" + majVersion + "\\" + VERSION_SUBKEY;
        m_log.log(1048576L, m_source, "Attempting to retrieve Docker version from " + fullPathToRegValue);
        try
        {
            version = m_regService.getValue(
                RegistryUtils.parseRegistryKey(key),
                VERSION_SUBKEY).getStringValue();
        }
        catch (RegistryException re)
        {
            // Failures are logged at debug level only and yield null, which
            // assertDockerFingerprint rejects as empty.
            m_log.log(1048576L, m_source, "Could not obtain Docker version from " + fullPathToRegValue + ": ", re);
        }
        return version;
    }

    private boolean assertDockerFingerprint(final String version)
    {
        // A Version is built and saved only for a non-empty string.
        if (!StringUtils.isNullOrEmpty(version))
        {
            final SoftwareFingerprint fp = new SoftwareFingerprint(
                1.0d,
                "Docker Inc.",
                "OS Level Virtualization",
                "Docker Platform",
                "Docker",
                new Version(version));

            return m_dataCollector.saveSoftwareFingerprint(m_node, fp, m_source, m_log);
        }
        m_log.log(1048576L, m_source, "Not asserting Docker fingerprint with empty version");
        return false;
    }

    private static final IRegistryKey DOCKER_REG_KEY = RegistryUtils.parseRegistryKey(DOCKER_REG_LOCATION);
    private static final String VERSION_SUBKEY = "Version";
    /**
     * Anchored at the start, so a name with text before "Docker" is not treated as Toolbox.
     */
    private static final Pattern DOCKER_TOOLBOX_PATTERN = Pattern.compile("^Docker\\sToolbox");

}
