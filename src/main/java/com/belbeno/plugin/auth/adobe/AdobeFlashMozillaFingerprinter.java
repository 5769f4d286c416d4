/*
 * Fingerprints the Flash plugin for Mozilla browsers purely from the registry, reading the
 * "Version" value under each key that RegistryUtils expands from the MozillaPlugins path. Every
 * key carrying a version is saved through the base class, so several keys give several
 * fingerprints; there is no file-based fallback.
 */
package com.belbeno.plugin.auth.adobe;

import com.belbeno.collector.framework.IDataCollector;
import com.belbeno.log.ILogSink;
import com.belbeno.net.INetworkNode;
import com.belbeno.winreg.IRegistryKey;
import com.belbeno.winreg.IWindowsRegistryService;
import com.belbeno.winreg.RegistryUtils;

import java.util.List;

/**
 * Fingerprinter for Mozilla Firefox browser flash plugin
 */
public class AdobeFlashMozillaFingerprinter extends AdobeFlashFingerprinterBase
{
    protected static final String ms_mozillaRegistryKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\MozillaPlugins\\@adobe.com/FlashPlayer";
    protected static final String ms_mozillaValueName = "Version";

    public AdobeFlashMozillaFingerprinter(INetworkNode node, IWindowsRegistryService registryService, String registrySource, IDataCollector collector, ILogSink sink)
    {
        super(node, registryService, registrySource, collector, sink);
    }

    public void fingerprint()
    {
        m_sink.log(1048576L, "Determining whether the Flash Player plugin is installed using " + m_registrySource + " (MozillaPlugins registry key)");
        
        List<IRegistryKey> keys = RegistryUtils.getSoftwareKeys(ms_mozillaRegistryKey);
        // Keys without a Version value are skipped silently; each other key is saved independently
        // of the rest.
        keys.forEach(key -> {
            String version = getStringValue(key, ms_mozillaValueName);
            if (version != null)
            {
                m_sink.log(524288L, "Flash Player plugin " + version + " is installed (" + key + ")");
            
                // Goes through the string overload, so commas in the stored version become dots.
                assertFingerprint(version, m_registrySource);
            }
        });
    }
}
