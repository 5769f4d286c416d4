package com.belbeno.plugin.auth.edge;

import com.google.common.base.Strings;
import com.belbeno.collector.framework.IDataCollector;
import com.belbeno.fingerprint.Version;
import com.belbeno.fingerprint.software.SoftwareFingerprint;
import com.belbeno.io.IReadableFileSystem;
import com.belbeno.log.ILogSink;
import com.belbeno.net.INetworkNode;
import com.belbeno.plugin.auth.windows.windows10.Windows10AppManifestReader;

public class MicrosoftEdgeFingerprinter
{

    public static final String RELATIVE_FILE_PATH = "\\SystemApps\\Microsoft.MicrosoftEdge_8wekyb3d8bbwe\\AppxManifest.xml";
    /**
     * Created eagerly and shared. The class has no instance fields, so all state is passed in per
     * call.
     */
    public static final MicrosoftEdgeFingerprinter SINGLETON = new MicrosoftEdgeFingerprinter();

    /**
     * Constructor for the Edge fingerprinter. Singleton.
     *
     */
    private MicrosoftEdgeFingerprinter()
    {

    }

    /**
     * Retrieve the Edge version from its app manifest on a Windows machine and assert a fingerprint.
     * @param systemRoot the root path of Windows install on a system
     * @param filesystem the filesystem, can't be null
     * @param source the source plugin, can't be null
     * @param datacollector the data collector, can't be null
     * @param node the target machine, can't be null
     * @param scanlog: the scanlog, can't be null
     * @return true if a fingerprint was asserted for Microsoft Edge on the endpoint
     */
    public boolean getFingerprint(String systemRoot, IReadableFileSystem filesystem, String source, IDataCollector datacollector, INetworkNode node, ILogSink scanlog)
    {
        boolean savedFingerprint = false;
        // Plain concatenation, and the relative path starts with a backslash. For example,
        // "C:\Windows" gives "C:\Windows\SystemApps\...\AppxManifest.xml", so systemRoot should
        // not end with a separator.
        String filePath = systemRoot + RELATIVE_FILE_PATH;
        String strVersion = getVersion(filePath, filesystem, scanlog);
        // With no version, nothing is saved and false is returned.
        if (!Strings.isNullOrEmpty(strVersion))
        {
            SoftwareFingerprint fp = new SoftwareFingerprint(1.0d,
                "Microsoft",
                "Internet Client",
                "Edge",
                "Edge",
                new Version(strVersion));
            savedFingerprint = datacollector.saveSoftwareFingerprint(node, fp, source, scanlog);
        }
        return savedFingerprint;
    }

    /**
     * Retrieve the version number for the microsoft edge application
     * @param filePath: the location of the manifest
     * @param filesystem: a filesystem, can't be null
     * @param log: a scanlog, can't be null
     * @return the version of the application
     */
    public String getVersion(String filePath, IReadableFileSystem filesystem, ILogSink log)
    {
        String version = null;
        try
        {
            // Reads the Version attribute of the manifest's Identity element.
            version = Windows10AppManifestReader.getAttributeFromManifest(filePath, "Identity", "Version", filesystem, log);
        }
        catch (Exception e)
        {
            // Any failure reading the manifest is treated as Edge being absent, and null is
            // returned.
            log.log("Microsoft Edge not installed.");
            log.log(1048576L, "Error reading Manifest file " + filePath + " " + e);
        }
        return version;
    }

    /*
    * Returns the shared instance
     */
    public static MicrosoftEdgeFingerprinter getInstance()
    {
        return SINGLETON;
    }
}
