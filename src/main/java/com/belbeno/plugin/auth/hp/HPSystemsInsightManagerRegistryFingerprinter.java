/*
 * Detects HP Systems Insight Manager on a Windows host. It reads the InstallPath value from a
 * fixed registry Settings key, then tries each given file system in turn to read
 * config\init.status under that path and take a version from its MX_CONFIGURED_VERSION line. A
 * fingerprint is saved whenever InstallPath is found, with a null version if no file yields one. A
 * missing key, a missing or null value, or a registry error returns false without saving. The
 * instance holds no state, but the read timeout is a mutable static field shared by every caller.
 */
package com.belbeno.plugin.auth.hp;

import com.belbeno.collector.framework.IDataCollector;
import com.belbeno.fingerprint.Version;
import com.belbeno.fingerprint.software.SoftwareFingerprint;
import com.belbeno.io.IFile;
import com.belbeno.io.IReadableFileSystem;
import com.belbeno.io.LineInputStream;
import com.belbeno.log.ILogSink;
import com.belbeno.net.INetworkNode;
import com.belbeno.winreg.IRegistryKey;
import com.belbeno.winreg.IRegistryValue;
import com.belbeno.winreg.IWindowsRegistryService;
import com.belbeno.winreg.KeyNotFoundException;
import com.belbeno.winreg.RegistryException;
import com.belbeno.winreg.RegistryUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registry-based fingerprinting logic for HP Systems Insight Manager.
 */
public class HPSystemsInsightManagerRegistryFingerprinter
{
    /**
     * The constructor is private, so this shared instance is the only one there is.
     */
    public static HPSystemsInsightManagerRegistryFingerprinter getInstance(){ return SINGLETON; }

    public boolean fingerprintAndAssert(IDataCollector data, IWindowsRegistryService regserv,
                    List<IReadableFileSystem> fileSystems, ILogSink log, INetworkNode node, String sourceId)
    {
        log.log(1048576L, "Fingerprinting HP Systems Insight Manager via the registry");
        Version ver = null;
        try
        {
            // Settings key -> InstallPath
            IRegistryValue installPathRegVal = regserv.getValue(INSTALL_PATH_REG_KEY, "InstallPath");
            // With no value the product counts as absent and nothing is saved.
            if (installPathRegVal == null)
                return false;
            String installPath = installPathRegVal.getStringValue();
            if (installPath == null)
                return false;
            // A null list skips the version lookup, but the fingerprint is still saved, with a
            // null version.
            if (fileSystems != null)
            {
                for (IReadableFileSystem fileSystem : fileSystems)
                {
                    // The first file system that yields a version wins, and the rest are not read.
                    ver = tryReadingVersionFromFile(fileSystem, installPath, log);
                    if (ver != null)
                        break;
                }
            }
        } catch (KeyNotFoundException ignore)
        {
            log.log(1048576L, null, "Registry key not found: " + ignore.getMessage());
            return false;
        } catch (RegistryException e)
        {
            log.log(1048576L, null, "Exception during HP Systems Insight Manager fingerprinting", e);
            return false;
        }
        // Reached only after InstallPath was found, so ver is null here when no file system
        // produced a version.
        SoftwareFingerprint swFp = new SoftwareFingerprint(1.0, "HP", "Systems Management", "HP Systems Insight Manager", "HP Systems Insight Manager", ver);
        return data.saveSoftwareFingerprint(node, swFp, sourceId, log);
    }

    /* package */
    Version tryReadingVersionFromFile(IReadableFileSystem fileSystem, String installPath, ILogSink log)
    {
        // open the file
        ByteArrayOutputStream bytesFromFile = new ByteArrayOutputStream();
        try
        {
            // The file path is built with a backslash, e.g. InstallPath C:\SIM gives
            // C:\SIM\config\init.status.
            IFile file = fileSystem.getFileIdentifier(null, installPath + "\\config\\init.status");
            // The whole file is copied into memory first, so the line scan below reads the buffer
            // and not the file system.
            fileSystem.getFile(file, bytesFromFile);
        } catch (IOException ignore)
        {
            log.log(1048576L, null, "Exception during HP Systems Insight Manager version fingerprinting, cannot open init.status file.", ignore);
            return null;
        }
        InputStream fileStream = new ByteArrayInputStream(bytesFromFile.toByteArray());
        try (LineInputStream lines = new LineInputStream(fileStream))
        {
            String curLine = null;
            long timeout = System.currentTimeMillis() + ms_readLineTimeout;
            int iteration = 0;
            // The counter is compared before it is incremented, so 1000 lines are matched; a
            // 1001st line is read but never examined.
            while ((curLine = lines.readLine()) != null && iteration++ < ITERATION_LIMIT)
            {
                Matcher matcher = VERSION_LINE_PATTERN.matcher(curLine);
                // The pattern needs a letter, any one character, then digits and dots, e.g.
                // MX_CONFIGURED_VERSION=C.07.04.00 gives group 1 "07.04.00".
                if (matcher.matches())
                    return new Version(matcher.group(1));

                // check the timeout every 100 lines
                if ((iteration % 100) == 0 && timeout < System.currentTimeMillis())
                {
                    log.log(1048576L, "HP Systems Insight Manager version fingerprinting: operation timed out");
                    return null;
                }
            }
        } catch (IOException e)
        {
            log.log(1048576L, null, "Exception during HP Systems Insight Manager version fingerprinting", e);
            return null;
        }
        // End of file or the line limit without a matching line yields no version.
        return null;
    }

    private HPSystemsInsightManagerRegistryFingerprinter(){}
    private static final HPSystemsInsightManagerRegistryFingerprinter SINGLETON
                = new HPSystemsInsightManagerRegistryFingerprinter();
    /**
     * Parsed once at class load and shared with code in the same package.
     */
    static final IRegistryKey INSTALL_PATH_REG_KEY
                = RegistryUtils.parseRegistryKey("HKEY_LOCAL_MACHINE\\SOFTWARE\\Hewlett-Packard\\Systems Insight Manager\\Settings");
    private static final Pattern VERSION_LINE_PATTERN = Pattern.compile("^\\s*MX_CONFIGURED_VERSION=[a-zA-Z].(\\d+[.\\d+]+)\\s*$");
    private static final int ITERATION_LIMIT = 1000;
    // one minute
    /* package */ static long ms_readLineTimeout = TimeUnit.MINUTES.toMillis(1);
}
