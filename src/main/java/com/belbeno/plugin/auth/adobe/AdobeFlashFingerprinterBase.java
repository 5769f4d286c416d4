/*
 * Shared state and helpers for the Flash fingerprinters: it holds the required node, registry
 * service, source label, collector and sink, reads a registry string value with failures turned
 * into null, and builds and saves an Adobe Flash SoftwareFingerprint from either a registry
 * version string or an IVersion. Subclasses decide where to look for a version; this class fixes
 * how it is recorded.
 */
package com.belbeno.plugin.auth.adobe;

import com.belbeno.collector.framework.IDataCollector;
import com.belbeno.fingerprint.IVersion;
import com.belbeno.fingerprint.Version;
import com.belbeno.fingerprint.software.SoftwareFingerprint;
import com.belbeno.log.ILogSink;
import com.belbeno.net.INetworkNode;
import com.belbeno.winreg.IRegistryKey;
import com.belbeno.winreg.IRegistryValue;
import com.belbeno.winreg.IWindowsRegistryService;
import com.belbeno.winreg.RegistryException;

import java.util.Objects;

public abstract class AdobeFlashFingerprinterBase 
{
    protected final INetworkNode m_node;
    protected final IWindowsRegistryService m_registryService;
    protected final String m_registrySource;
    protected final IDataCollector m_collector;
    protected final ILogSink m_sink;

    protected AdobeFlashFingerprinterBase(INetworkNode node, IWindowsRegistryService registryService, String registrySource, IDataCollector collector, ILogSink sink)
    {
        m_node = Objects.requireNonNull(node, "INetworkNode required");
        m_registryService = Objects.requireNonNull(registryService, "Registry service required");
        m_registrySource = Objects.requireNonNull(registrySource, "Registry source required");
        m_collector = Objects.requireNonNull(collector, "Data collector required");
        m_sink = Objects.requireNonNull(sink, "log sink required");
    }

    /**
     * Returns null when the key does not exist, when the value is absent, or when the registry
     * read throws; the exception text is appended to the logged message.
     */
    protected String getStringValue(IRegistryKey key, String valueName)
    {
        String value = null;

        try
        {
            if (m_registryService.doesKeyExist(key))
            {

                IRegistryValue regValue = m_registryService.getValue(key, valueName);

                if (regValue != null)
                {
                    value = regValue.getStringValue();
                }
            }
        }
        catch (RegistryException e)
        {
            m_sink.log(1048576L, "Failed to read value for key \"" + key.getFullName() + "\" and value \"" + valueName + "\"" + "." + e);
        }

        return value;
    }

    protected void assertFingerprint(String version, String source)
    {
        /*
         * The versions are stored with commas instead of periods in the registry so here we
         * convert them back to a dotted version
         */
        assertFingerprint(new Version(version.replace(',', '.')), source);
    }

    /**
     * Vendor, category and product names are fixed; only version and source vary between calls.
     */
    protected void assertFingerprint(IVersion version, String source)
    {
        SoftwareFingerprint fp = new SoftwareFingerprint(1.0, "Adobe", "Internet Client", "Flash", "Flash", version);

        // A failed save is only logged; the caller is not told, so it cannot tell a saved
        // fingerprint from a rejected one.
        if (!m_collector.saveSoftwareFingerprint(m_node, fp, source, m_sink))
        {
            m_sink.log(131072L, "Failed to save flash software fingerprint");
        }
    }
}
