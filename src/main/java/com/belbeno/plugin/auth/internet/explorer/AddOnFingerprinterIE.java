package com.belbeno.plugin.auth.internet.explorer;

import com.belbeno.collector.framework.IDataCollector;
import com.belbeno.collector.framework.JessDataCollector;
import com.belbeno.fingerprint.Fingerprint;
import com.belbeno.fingerprint.IVersion;
import com.belbeno.fingerprint.software.IFamilyConstants;
import com.belbeno.fingerprint.software.SoftwareFingerprint;
import com.belbeno.io.IVersioningFileSystem;
import com.belbeno.io.UndefinedFileVersionException;
import com.belbeno.log.ILogSink;
import com.belbeno.log.PrintStreamLogSink;
import com.belbeno.net.INetworkNode;
import com.belbeno.net.NetUtils;
import com.belbeno.net.NetworkNode;
import com.belbeno.net.cifs.CifsConnection;
import com.belbeno.net.cifs.CifsRegistry;
import com.belbeno.net.cifs.CifsSearchableFileSystem;
import com.belbeno.net.cifs.CifsVersioningFileSystem;
import com.belbeno.winreg.IRegistryKey;
import com.belbeno.winreg.IWindowsRegistryService;
import com.belbeno.winreg.RegistryException;
import com.belbeno.winreg.RegistryUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import jess.Rete;

public class AddOnFingerprinterIE {
    private final INetworkNode m_node;
    private final IDataCollector m_dataCollector;
    private final IWindowsRegistryService m_regService;
    private final IVersioningFileSystem m_fileVerService;
    private final String m_source;
    private final ILogSink m_log;

    public AddOnFingerprinterIE(final INetworkNode node, final IDataCollector dataCollector,
        final IWindowsRegistryService regsvc, final IVersioningFileSystem fileVerService, final String source, final ILogSink log){
        // Every dependency is required; a null argument fails fast with a NullPointerException
        // naming it.
        m_node = Objects.requireNonNull(node, "node cannot be null");
        m_dataCollector = Objects.requireNonNull(dataCollector, "data collector cannot be null");
        m_regService = Objects.requireNonNull(regsvc, "registry service cannot be null");
        m_fileVerService = Objects.requireNonNull(fileVerService, "file version service cannot be null");
        m_source = Objects.requireNonNull(source, "source cannot be null");
        m_log = Objects.requireNonNull(log, "log sink cannot be null");
    }

    /**
     * Order matters: lookup only walks m_clsidsToLookup, so it must be filled first. The list is
     * never cleared, so a second call re-collects and re-asserts every earlier CLSID as well.
     */
    public void fingerprint() {
        /** populate clsids to lookup.  The clsids are gathered from the registry locations of browser add-ons, which are referenced later to
         *  pull out what the associated dll executable is.  The clsids get written to list, m_clsidsToLookup.  */
        populateClsidsToLookup();
        /** gathers the location of the target clsid, which corresponds to the dll executable which it references.  The final output is
         *  version info gathered from the dll
         */
        lookupClsidInfoAndAssertSoftware();
    }

    private void populateClsidsToLookup() {
        // SIDs are read once and reused for every add-on path. On a registry error this is empty,
        // and only HKLM is searched.
        final List<String> users = getAllUserSids();

            // Iterate the subkeys of each add-on key, system wide in HKLM and for every user in HKEY_USERS
        for(final ClsIds clsid: ClsIds.values()) {
            // A RegistryException here drops the rest of this add-on path. That includes every
            // user not yet read, since populateHkeyUsersClsids stops at the first failing user.
            // The other ClsIds entries are still processed.
            try {
                final IRegistryKey systemWideKey = RegistryUtils.parseRegistryKey(HKLM + clsid.path);
                addClsidsForGivenSubKey(systemWideKey);
                populateHkeyUsersClsids(users, clsid);
            } catch (RegistryException e) {
                m_log.log(1048576L,
                 m_source,
                 "Error encountered when attempting to enumerate a registry key",
                 e);
            }
        }
    }

    private void populateHkeyUsersClsids(List<String> users, ClsIds clsid) throws RegistryException {
        //Collect the clsids under the given add-on key of every user SID in HKEY_USERS
        for (final String sid: users) {
            // clsid.path is relative to a hive, giving e.g.
            // HKEY_USERS\<sid>\SOFTWARE\Microsoft\Internet Explorer\Toolbar.
            IRegistryKey localUserKey = RegistryUtils.parseRegistryKey(HKU + sid + "\\"+ clsid.path);
            addClsidsForGivenSubKey(localUserKey);
        }
    }

    /**
     * If the given key exists, adds the names of its subkeys to m_clsidsToLookup.
     * @param key the registry key whose subkeys are collected
     * @throws RegistryException if the registry cannot be read
     */
    private void addClsidsForGivenSubKey(IRegistryKey key) throws RegistryException {
        // A missing key adds nothing and is not treated as an error; most add-on paths are absent
        // on a given host.
        if(m_regService.doesKeyExist(key)) {
            Iterator<String> it = m_regService.getSubKeyNames(key);
            while (it.hasNext()) {
                m_clsidsToLookup.add(it.next());
            }
        }
    }

    /**
     * Returns the SIDs of the user accounts in HKEY_USERS, skipping .DEFAULT and the _Classes subkeys
     * which are also stored there
     */
    private List<String> getAllUserSids(){
        final ArrayList<String> users = new ArrayList<String>();
        IRegistryKey hkuHive;
        try {
            hkuHive = RegistryUtils.parseRegistryKey(HKU);
            if(m_regService.doesKeyExist(hkuHive)){
                Iterator<String> iterator = m_regService.getSubKeyNames(hkuHive);
                String sid;
                while (iterator.hasNext()) {
                    sid = iterator.next();
                    // These HKEY_USERS subkeys are not user hives holding add-on keys, so they are
                    // excluded from the per-user search.
                    if (!sid.equals(".DEFAULT") && !sid.endsWith("_Classes")) {
                        users.add(sid);
                    }
                }
            }
        } catch (RegistryException e) {
            m_log.log(1048576L,
             m_source,
             "Error occured while trying to gather user SIDs",
             e);
        }
        return users;
    }

    /**
     * Central method which initiates the assertion of software from the clsid list.
     */
    private void lookupClsidInfoAndAssertSoftware() {
        final List<String> users = getAllUserSids();
        // The list is not de-duplicated. A CLSID listed under several add-on keys or users is
        // looked up, and its software asserted, once per occurrence.
        for(final String compareeClsidKey : m_clsidsToLookup) {
            try {
                HashMap<String, IRegistryKey> clsidKeyMap = buildClsidLookupKey(compareeClsidKey, users);
                IRegistryKey hklmClsidInprocKey = clsidKeyMap.get(HKLM_CLSID_INPROC_KEY);
                IRegistryKey hklmWow64ClsidInprocKey = clsidKeyMap.get(HKLM_WOW_64_CLSID_INPROC_KEY);
                // The locations are checked independently: the two of HKLM and the two of each
                // user, so one CLSID can produce several fingerprints. An exception from any of
                // them skips the remaining locations for this CLSID only; the loop moves on to the
                // next one.
                if(m_regService.doesKeyExist(hklmClsidInprocKey)) {
                    getExtensionInfoThenAssertSoftware(hklmClsidInprocKey, HKLM, CLSID_LOOKUP_PATH, compareeClsidKey);
                }
                if(m_regService.doesKeyExist(hklmWow64ClsidInprocKey)) {
                    getExtensionInfoThenAssertSoftware(hklmWow64ClsidInprocKey, HKLM, CLSID_LOOKUP_PATH_WOW64, compareeClsidKey);
                }
                for (final String sid : users) {
                    IRegistryKey hkuClsidInprocKey = clsidKeyMap.get(HKU_CLSID_INPROC_KEY + sid);
                    IRegistryKey hkuWow64ClsidInprocKey = clsidKeyMap.get(HKU_WOW_64_CLSID_INPROC_KEY + sid);
                    if(m_regService.doesKeyExist(hkuClsidInprocKey)) {
                        getExtensionInfoThenAssertSoftware(hkuClsidInprocKey, HKU + sid + "\\", CLSID_LOOKUP_PATH, compareeClsidKey);
                    }
                    if(m_regService.doesKeyExist(hkuWow64ClsidInprocKey)) {
                        getExtensionInfoThenAssertSoftware(hkuWow64ClsidInprocKey, HKU + sid + "\\", CLSID_LOOKUP_PATH_WOW64, compareeClsidKey);
                    }
                }
            } catch (RegistryException | IOException | UndefinedFileVersionException e) {
                m_log.log(1048576L,
                 m_source,
                 "An error occurred whilst gathering information about an addon",
                 e);
            }
        }
    }

    /**
     * Brings together the InprocServer32 key paths of the given clsid into a map, those in a
     * user's hive labelled with the user's SID.
     * @param compareeClsidKey the clsid to build the key paths for
     * @param users the SIDs of the user hives in HKEY_USERS
     * @return Map as specified by the above description
     */
    private HashMap<String, IRegistryKey> buildClsidLookupKey(String compareeClsidKey, List<String> users) {
        HashMap<String, IRegistryKey> keyHashMap = new HashMap<String, IRegistryKey>();

        keyHashMap.put(HKLM_CLSID_INPROC_KEY, RegistryUtils.parseRegistryKey(HKLM
                + CLSID_LOOKUP_PATH + "\\" + compareeClsidKey + "\\" + INPROC));
        keyHashMap.put(HKLM_WOW_64_CLSID_INPROC_KEY, RegistryUtils.parseRegistryKey(HKLM
                + CLSID_LOOKUP_PATH_WOW64 + "\\" + compareeClsidKey + "\\" + INPROC));
        for (final String sid : users) {
            keyHashMap.put(HKU_CLSID_INPROC_KEY + sid, RegistryUtils.parseRegistryKey(HKU + sid + "\\"
                    + CLSID_LOOKUP_PATH + "\\" + compareeClsidKey + "\\" + INPROC));
            keyHashMap.put(HKU_WOW_64_CLSID_INPROC_KEY + sid, RegistryUtils.parseRegistryKey(HKU + sid + "\\"
                    + CLSID_LOOKUP_PATH_WOW64 + "\\" + compareeClsidKey + "\\" + INPROC));
        }

        return keyHashMap;
    }

    /**
     * Retrieves the extension name, the path to the .dll and the dll's version info, then asserts the software
     * @param key the InprocServer32 key of the clsid
     * @param hive the hive the clsid was found in
     * @param clsidLookupPath the CLSID path within the hive
     * @param compareeClsidKey the clsid
     */
    private void getExtensionInfoThenAssertSoftware(IRegistryKey key, String hive,
        String clsidLookupPath, String compareeClsidKey)
        throws RegistryException, IOException, UndefinedFileVersionException {
        // The DLL path is read from the InprocServer32 key, while the display name comes from its
        // parent CLSID key.
        final String dllPath = m_regService.getValue(key, "").getStringValue();
        final String extensionName = m_regService.getValue(RegistryUtils.parseRegistryKey(hive
                + clsidLookupPath + "\\" + compareeClsidKey),"").getStringValue();
        // An UndefinedFileVersionException here propagates, so an add-on whose DLL has no version
        // is not asserted at all.
        final IVersion version = m_fileVerService
            .getFileVersion(m_fileVerService.getFileIdentifier(null, dllPath));
        assertSoftware(extensionName, dllPath, version);
    }

    private void assertSoftware(String addOnName, String dllPath, IVersion version) {
        String vendor = "";
        String swClass = "Browser Add-On";
        String family = IFamilyConstants.UNKNOWN;
        // vendor stays empty and family UNKNOWN unless sanitiseAddOn recognises the add-on name.
        SoftwareFingerprint fp = sanitiseAddOn(addOnName, vendor, swClass, family, dllPath, version);
        m_dataCollector.saveSoftwareFingerprint(m_node, fp, m_source, m_log);
    }

    /**
     * Replaces the generic details of known add-ons with their vendor, class, family and product name.
     */
    private static SoftwareFingerprint sanitiseAddOn(String addOnName, String vendor, String swClass, String family,
        String dllPath, IVersion version) {
        // The exact-name checks must come before the "Microsoft" prefix check. "Microsoft
        // Silverlight" also starts with "Microsoft", and would otherwise get only the vendor set.
        if (addOnName.equals(WEBEX_NAME)) {
            vendor = "Cisco";
            swClass = "Internet Client";
            family = "Cisco WebEx";
            addOnName = "WebEx Browser Extension for Internet Explorer";
        } else if (addOnName.equals(MICROSOFT_SILVERLIGHT)) {
            vendor = "Microsoft";
            swClass = "Media Client";
            family = "Silverlight";
            addOnName = "Silverlight";
        } else if (addOnName.startsWith("Microsoft")) {
            vendor = "Microsoft";
        }
        // The DLL path is appended, so two copies of one add-on installed in different places get
        // different descriptions.
        final String description = Fingerprint.makeDescription(vendor, family, addOnName, version)
            .concat(" Installed at: " + dllPath);
        return new SoftwareFingerprint(1.0, vendor, swClass, family, addOnName, version, description);
    }

    // Populated by populateClsidsToLookup() and used in lookupClsidInfoAndAssertSoftware
    private final List<String> m_clsidsToLookup = new ArrayList<String>();

    //Constants
    protected static final String MICROSOFT_SILVERLIGHT = "Microsoft Silverlight";
    protected static final String WEBEX_NAME = "GpcContainer Class";

    /**
     * These are only labels for the map built in buildClsidLookupKey, not registry paths.
     */
    private static final String HKLM_CLSID_INPROC_KEY = "hklmClsidInprocKey";
    private static final String HKLM_WOW_64_CLSID_INPROC_KEY = "hklmWow64ClsidInprocKey";
    private static final String HKU_CLSID_INPROC_KEY = "hkuClsidInprocKey";
    private static final String HKU_WOW_64_CLSID_INPROC_KEY = "hkuWow64ClsidInprocKey";
    /**
     * The hive constants end with a backslash so a relative path can be appended directly. The
     * CLSID paths do not, so callers add "\\" before the CLSID.
     */
    protected static final String HKLM = "HKEY_LOCAL_MACHINE\\";
    protected static final String HKU = "HKEY_USERS\\";
    protected static final String CLSID_LOOKUP_PATH = "SOFTWARE\\Classes\\CLSID";
    protected static final String CLSID_LOOKUP_PATH_WOW64 = "SOFTWARE\\Wow6432Node\\Classes\\CLSID";
    protected static final String INPROC = "InprocServer32";


    /**
     * Each add-on location is listed twice, as the native path and its Wow6432Node counterpart.
     * Every path is relative, and is prefixed with HKLM or with HKU plus a user SID.
     */
    protected static enum ClsIds {
        BROWSER_HELPER_OBJECTS ("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Browser Helper Objects"),
        BROWSER_HELPER_OBJECTS_WOW64("SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Browser Helper Objects"),
        ACTIVE_X_EXTENSIONS("SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Ext\\Stats"),
        ACTIVE_X_EXTENSIONS_WOW64("SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Ext\\Stats"),
        URL_SEARCH_HOOKS_PATH("SOFTWARE\\Microsoft\\Internet Explorer\\UrlSearchHooks"),
        URL_SEARCH_HOOKS_PATH_WOW64("SOFTWARE\\Wow6432Node\\Microsoft\\Internet Explorer\\UrlSearchHooks"),
        TOOLBAR_PATH("SOFTWARE\\Microsoft\\Internet Explorer\\Toolbar"),
        TOOLBAR_PATH_WOW64("SOFTWARE\\Wow6432Node\\Microsoft\\Internet Explorer\\Toolbar"),
        EXPLORER_BARS("SOFTWARE\\Microsoft\\Internet Explorer\\Explorer Bars"),
        EXPLORER_BARS_WOW64("SOFTWARE\\Wow6432Node\\Microsoft\\Internet Explorer\\Explorer Bars"),
        EXTENSIONS_KEY_PATH("SOFTWARE\\Microsoft\\Internet Explorer\\Extensions"),
        EXTENSIONS_KEY_PATH_WOW64("SOFTWARE\\Wow6432Node\\Microsoft\\Internet Explorer\\Extensions");

        final String path;
        ClsIds(String path) {
            this.path = path;
        }
    }

    /**
     * Runs the fingerprinter against a remote windows computer and prints the found add-ons.
     * @param args username, password and host of the windows computer you wish to execute
     * @throws IOException
     * @throws RegistryException
     */
    public static void main(String[] args) throws IOException, RegistryException {
        // Anything other than exactly three arguments prints usage and exits with -1.
        if(args.length != 3) {
            System.out.println("Usage: <UID> <pw> <host>");
            System.exit(-1);
        }

        final INetworkNode node  = new NetworkNode(NetUtils.parseAddress(args[2]));
        // The collector is overridden to log each fingerprint's description instead of storing it,
        // so a run only prints what was found.
        final IDataCollector dataCollector = new JessDataCollector(new Rete()) {
            @Override
            public boolean saveSoftwareFingerprint(final INetworkNode node, final SoftwareFingerprint fp,
                final String source, final ILogSink logSink) {
                logSink.log(1048576L, fp.getDescription());
                return true;
            }
        };

        // Arguments are taken as user name, password and host, in that order; the host is also
        // used to build the node above.
        final CifsConnection conn = CifsConnection.connect(args[2], null, args[0], args[1]);
        final CifsRegistry reg = new CifsRegistry(conn);
        final CifsVersioningFileSystem cfs = new CifsVersioningFileSystem(conn, new CifsSearchableFileSystem(conn));
        final ILogSink sink = PrintStreamLogSink.systemOutSink();
        AddOnFingerprinterIE fingerprinter = new AddOnFingerprinterIE(node, dataCollector, reg, cfs, "main", sink);
        fingerprinter.fingerprint();

    }

}
