/*
 * Fingerprints an F5 BIG-IP device over SNMP and records both a system fingerprint and a
 * configuration of its enabled modules. The constructor builds one SNMP helper from the
 * credentials, and fingerprintAndAssert reuses that helper, endpoint and credentials for every
 * query. A run reads the version OID first and continues only if it matches the version pattern.
 * It then reads the hotfix and platform OIDs, walks the module allocation table into a DataTable
 * keyed by row suffix, and turns the complete, enabled rows into configuration keys. Any
 * IOException from these SNMP calls ends the run with false.
 */
package com.belbeno.plugin.auth.f5;

import com.belbeno.auth.ICredentials;
import com.belbeno.collector.framework.IDataCollector;
import com.belbeno.config.Configuration;
import com.belbeno.fingerprint.Version;
import com.belbeno.fingerprint.system.IArchitectureConstants;
import com.belbeno.fingerprint.system.SystemFingerprint;
import com.belbeno.log.ILogSink;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.net.snmp.ISNMPHelper;
import com.belbeno.net.snmp.SNMPHelperFactory;
import com.belbeno.net.snmp.SNMPVariableBinding;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Performs a BigIP fingerprint over SNMP
 */
public class BigIPSNMPFingerprinter
{
    /**
     * Constructor
     *
     * @param endpoint The endpoint to fingerprint
     * @param creds The SNMP credentials for this endpoint
     * @param snmpHelperFactory A factory for creatins an ISNMPHelper intance for the specified credentials
     * @param log A log sink
     */
    public BigIPSNMPFingerprinter(final ISessionEndpoint endpoint, final ICredentials creds, final SNMPHelperFactory snmpHelperFactory, final ILogSink log)
    {
        // The factory is only checked, not stored, because it is needed just once to build
        // m_snmpHelper below; creds is checked before that call, so the factory never receives
        // null credentials.
        Objects.requireNonNull(snmpHelperFactory, "Factory can't be null");

        m_endpoint = Objects.requireNonNull(endpoint, "Endpoint can't be null");
        m_creds = Objects.requireNonNull(creds, "Credentials can't be null");
        m_log = Objects.requireNonNull(log, "Log sink can't be null");
        m_snmpHelper = snmpHelperFactory.createSNMPHelper(creds);
    }

    /**
     * Constructor
     *
     * @param endpoint The endpoint to fingerprint
     * @param creds The SNMP credentials for this endpoint
     * @param log A log sink
     */
    public BigIPSNMPFingerprinter(final ISessionEndpoint endpoint, final ICredentials creds, final ILogSink log)
    {
        // Same as the main constructor, but with a newly created default SNMPHelperFactory.
        this(endpoint, creds, new SNMPHelperFactory(), log);
    }

    /**
     * Does SNMP fingerprinting for Big IP and asserts system fingerprint and config
     * @return true if we have asserted the system fingerprint, false otherwise;
     */
    public boolean fingerprintAndAssert(final String source, final IDataCollector dataCollector)
    {
        boolean result = false;
        try
        {
            final SNMPVariableBinding version = m_snmpHelper.getValueForOid(
                m_endpoint,
                VERSION,
                m_creds);

            if (version != null && version.getValue() != null && ms_versionPattern.matcher(version.getValue()).matches())
            {
                // The hotfix and platform bindings may come back null; getVersion and
                // assertFingerprintFromTheData check for that instead of rejecting the device.
                final SNMPVariableBinding hotfix = m_snmpHelper.getValueForOid(
                    m_endpoint,
                    HOTFIX,
                    m_creds);

                final SNMPVariableBinding platform =  m_snmpHelper.getValueForOid(
                    m_endpoint,
                    PLATFORM_NAME,
                    m_creds);

                m_log.log(1048576L, "Walking " + SYS_MODULE_ALLOCATION_ENTRY);
                Set<SNMPVariableBinding> variableBindings = m_snmpHelper.walkOidRange(m_endpoint, SYS_MODULE_ALLOCATION_ENTRY, m_creds);

                DataTable sysModuleAllocationEntryData = extractDataFromEntityTable(variableBindings);

                result = assertFingerprintFromTheData(source, dataCollector, sysModuleAllocationEntryData, version, hotfix, platform);
            }
        }
        catch (IOException e)
        {
            // An IOException from any of the four SNMP calls abandons the whole run, so nothing is
            // saved; a short message goes to one log level and the exception text to the more
            // detailed one.
            m_log.log(131072L, "Error when gathering BigIP SNMP data");
            m_log.log(1048576L, "Error when gathering BigIP SNMP data: " + e.getLocalizedMessage());
        }

        return result;
    }

    private boolean assertFingerprintFromTheData(String source, IDataCollector dataCollector,
        DataTable sysModuleAllocationEntryData, SNMPVariableBinding version, SNMPVariableBinding hotfix,
        SNMPVariableBinding platform)
    {
        boolean result = false;
        // The platform name is stored under the key "model" in the same Configuration that holds
        // the provisioned module names.
        final Configuration cfg = sysModuleAllocationEntryData.addActiveProvisionsToConfig();
        if (!Objects.isNull(platform))
        {
            cfg.set("model", platform.getValue());
        }
        m_log.log(1048576L, "Asserting fingerprint");
        final Version swVersion = new Version(getVersion(version, hotfix));
        final SystemFingerprint fingerprint = new SystemFingerprint(
            1.0,
            "F5",
            "BIG-IP",
            "Network management device",
            "BIG-IP",
            IArchitectureConstants.UNKNOWN,
            swVersion);

        // The configuration is saved whether or not the fingerprint save succeeds; the return
        // value reflects only the fingerprint save.
        dataCollector.saveSystemConfiguration(m_endpoint, cfg, m_log);
        if (dataCollector.saveSystemFingerprint(m_endpoint, fingerprint, source, m_log))
        {
            result = true;
            m_log.log(524288L, "Asserted BigIP version: " + swVersion.getVersionString());
        }
        return result;
    }

    private DataTable extractDataFromEntityTable(Set<SNMPVariableBinding> variableBindings)
    {
        DataTable sysModuleAllocationEntryData = new DataTable();

        for (SNMPVariableBinding variableBinding : variableBindings)
        {
            // A walked OID is the table entry OID plus a column and a row suffix. For example,
            // entry + ".1.7" and entry + ".2.7" both strip to the key ".7", so the name and the
            // resource level of one module end up on the same row.
            if (StringUtils.startsWith(variableBinding.getOid(), SYS_MODULE_ALLOCATION_ENTRY + PROVISION_NAME_COLUMN))
            {
                final String key = sysModuleAllocationEntryData.stripOidStart(variableBinding, PROVISION_NAME_COLUMN);
                final ProvisionInfo row = sysModuleAllocationEntryData.getRow(key);
                row.setProvisionName(variableBinding.getValue());
                sysModuleAllocationEntryData.putRow(key, row);
            }
            else if (StringUtils.startsWith(variableBinding.getOid(), SYS_MODULE_ALLOCATION_ENTRY + PROVISIONED_RESOURCES_COLUMN))
            {
                final String key = sysModuleAllocationEntryData.stripOidStart(variableBinding, PROVISIONED_RESOURCES_COLUMN);
                final ProvisionInfo row = sysModuleAllocationEntryData.getRow(key);
                // provision levels above 1 mean the module is provisioned
                row.setProvisionEnabled(variableBinding.getValueAsInt().intValue() > 1);
                sysModuleAllocationEntryData.putRow(key, row);
            }

        }
        // Rows that received only one of the two columns are dropped here, so
        // addActiveProvisionsToConfig never unboxes a null Boolean or stores a null key.
        sysModuleAllocationEntryData.removeIncompleteProvisionEntries();
        return sysModuleAllocationEntryData;
    }

    private String getVersion(SNMPVariableBinding version, SNMPVariableBinding hotfix)
    {
        StringBuilder swVersion = new StringBuilder();
        swVersion.append(version.getValue());
        if (!Objects.isNull(hotfix))
        {
            swVersion.append(".").append(hotfix.getValue());
        }
        return swVersion.toString();
    }


    private final ISessionEndpoint m_endpoint;
    private final ICredentials m_creds;
    private final ISNMPHelper m_snmpHelper;
    private final ILogSink m_log;

    private class DataTable
    {

        /**
         * For an unknown key this returns a new ProvisionInfo that is not yet in the table; the
         * caller must call putRow to keep it.
         */
        ProvisionInfo getRow(String key)
        {
            return m_table.containsKey(key) ? m_table.get(key) : new ProvisionInfo();

        }

        void putRow(String key, ProvisionInfo info)
        {
            m_table.put(key, info);
        }

        void removeIncompleteProvisionEntries()
        {
            Iterator<Map.Entry<String, ProvisionInfo>> it = m_table.entrySet().iterator();
            while(it.hasNext())
            {
                final ProvisionInfo entry = it.next().getValue();
                if (entry.getProvisionEnabled() == null || entry.getProvisionName() == null)
                {
                    it.remove();
                }
            }
        }

        String stripOidStart(SNMPVariableBinding variableBinding, String column)
        {
            return StringUtils.removeStart(variableBinding.getOid(), SYS_MODULE_ALLOCATION_ENTRY + column);
        }

        Configuration addActiveProvisionsToConfig()
        {
            Configuration cfg = new Configuration();

            // Only enabled rows are written, each as its module name mapped to "true"; disabled
            // modules are left out rather than set to false, and two rows with the same name write
            // the same key.
            m_table.values().stream().forEach(row ->
                {
                if (row.getProvisionEnabled())
                {
                    cfg.set(row.getProvisionName(), "true");
                }
                }
            );

            return cfg;
        }

        /**
         * Keys are the row suffixes left after stripOidStart, which the name and resource columns
         * share.
         */
        private HashMap<String, ProvisionInfo> m_table = new HashMap<>();
    }

    /**
     * Both fields start as null, which means that column has not been seen for this row yet;
     * removeIncompleteProvisionEntries relies on this.
     */
    private class ProvisionInfo
    {
        private String m_provisionName;
        private Boolean m_isProvisionEnabled;

        void setProvisionName(String newName)
        {
            m_provisionName = newName;
        }

        String getProvisionName()
        {
            return m_provisionName;
        }

        Boolean getProvisionEnabled()
        {
            return m_isProvisionEnabled;
        }

        void setProvisionEnabled(Boolean provisionEnabled)
        {
            m_isProvisionEnabled = provisionEnabled;
        }
    }

    /**
     * Anchored at both ends, so the whole version value must be three dot-separated digit groups.
     */
    private static final Pattern ms_versionPattern = Pattern.compile("^(\\d+\\.\\d+\\.\\d+)$");

    /**
     * The column suffixes below are appended to this entry OID, both to pick each walked binding's
     * column and to strip that prefix off to get the row key.
     */
    private static final String SYS_MODULE_ALLOCATION_ENTRY = "1.3.6.1.4.1.3375.2.1.11.1.2.1";
    private static final String PROVISION_NAME_COLUMN = ".1";
    private static final String PROVISIONED_RESOURCES_COLUMN = ".2";
    private static final String VERSION = "1.3.6.1.4.1.3375.2.1.4.2.0";
    private static final String HOTFIX = "1.3.6.1.4.1.3375.2.1.9.3.1.0";
    private static final String PLATFORM_NAME = "1.3.6.1.4.1.3375.2.1.3.3.1.0";
}
