package com.belbeno.plugin.auth.windows.helpers;

import com.belbeno.log.ILogSink;
import com.belbeno.log.LogSinkSLF4JAdapter;
import com.belbeno.log.LoggerConstants;
import com.belbeno.net.wmi.IWMIQueryLanguageService;
import com.belbeno.net.wmi.WMIQueryLanguageService;
import com.belbeno.net.wmi.WMIRegistryService;
import com.belbeno.net.wmi.WMISession;
import com.belbeno.winreg.IRegistryKey;
import com.belbeno.winreg.IWindowsRegistryService;
import com.belbeno.winreg.RegistryException;
import com.belbeno.winreg.RegistryUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class finds Internet Explorer Java plugins plus things like "enable Java content" states of the plugins in Internet Options.  It uses the Windows Registry.
 */
public class IEJavaHelper {
  
  /**
   * This object represents a specific Java runtime configured in Windows.  The JRE is used by IE.
   */
  public static class JavaPlugInEntry {
    /**
     * Constructor for a specific JRE.  The JRE is used by Internet Explorer.
     * @param javaHome the JRE's "Java Home" directory
     * @param useJava2IExplorer if the JRE is enabled for Internet Explorer
     */
    public JavaPlugInEntry(String javaHome, boolean useJava2IExplorer) {
      // Version stays empty, and the add-on flag stays false, unless a later pass finds a matching
      // Java Home.
      m_javaHome = javaHome;
      m_useJava2IExplorer = useJava2IExplorer;
      m_version = "";
      m_getAddOnDisabled = false;
    }
    /** 
     * Sets the version if the internal Java Home path matches the one passed in
     * @param javaHome the "Java Home" parameter we are checking against 
     * @param version the version string that matches this "Java Home" directory
     */
    public void setVersion(String javaHome, String version) {
      // The match is exact, case-sensitive string equality. A trailing backslash or a different
      // case in either path stops it from matching.
      if (m_javaHome.equals(javaHome))
        m_version = version;
    }
    /**
     * Sets the "is add-on disabled" flag if the path is used by the JRE (in IE's CLSID's InprocServer32 values)
     * @param javaHome the "Java Home" path indicated in the JRE's subkey that claims to be an add-on
     */
    public void setAddOnDisabled(String javaHome) {
      // This flag only ever turns on. Nothing here clears it once set.
      if (m_javaHome.equals(javaHome))
        m_getAddOnDisabled = true;
    }
    /**
     * Gets the version of this JRE (Java Runtime Environment)
     * @return the JRE's version
     */
    public String getVersion() {
      return m_version;
    }
    /**
     * Gets if the JRE announces that it is enabled for IE users who use "Java content"
     * @return if the JRE is enabled
     */
    public boolean getUseJava2IExplorer() {
      return m_useJava2IExplorer;
    }
    /**
     * Gets if the JRE announces that it's disabled on the CLSID add-ons.
     * @return if the JRE's add-on is disabled
     */
    public boolean getAddOnDisabled() {
      return m_getAddOnDisabled;
    }
    private String m_version;
    
    private String m_javaHome;
    
    private boolean m_useJava2IExplorer;
    
    private boolean m_getAddOnDisabled;
  }
  
  /**
   * Constructor.  Requires a service, SID, and a logging sink.
   * @param service the registry service, which must be able to enumerate the values and keys so that they can be read as needed
   * @param sid the security user ID whose preferences are being collected
   * @param sink the log sink where messages are sent
   */
  public IEJavaHelper(IWindowsRegistryService service, String sid, ILogSink sink) {
    // These checks run before any field is set, so a rejected call leaves no partial object.
    if (null == service) {
      throw new IllegalArgumentException("service cannot be null");
    } 
    if (sid == null) {
      throw new IllegalArgumentException("SID cannot be null");
    }
    else if (sink == null) {
      throw new IllegalArgumentException("sink cannot be null");
    }
    else if (!service.canEnumKeys() || !service.canEnumValues()) {
      throw new IllegalArgumentException("service must be able to enumerate keys and values");
    }
    
    m_service = service;
    m_sink = sink;
    m_plugins = new ArrayList<JavaPlugInEntry>();
    // -1 means not yet checked. getAppletsDisabled() reads the registry lazily on first use.
    m_appletsDisabledState = -1;
    m_extSettingsKey = RegistryUtils.parseRegistryKey("HKEY_USERS\\" + sid + "\\software\\Microsoft\\Windows\\CurrentVersion\\Ext\\Settings\\");
    m_zone3Key = RegistryUtils.parseRegistryKey("HKEY_USERS\\" + sid + "\\" + ms_IEZonesKey);
  }
  
  /**
   * Ask IEJavaHelper to collect the data it is interested in.
   * After this call, the getAppletsDisabled() and iterator() functions have valid data.  The data is not liable to change.
   * If the data is updated (some of the subkeys or values are actively being updated), then this data remains unchanged.
   * @return this IEJavaHelper, which can now be used as though it's an iterator for the getXXX() functions. 
   */
  public IEJavaHelper findPlugInsAndVersions() {
    // This step must run first: the later two steps only update entries already in m_plugins. The
    // list is never cleared, so a second call appends every plug-in again.
    findJavaPlugins();
    
    getVersionsFromJREs();
    
    checkAddOnDisabled();
    
    return this;
  }
  
  /**
   * Gets if Java applets are disabled on this computer
   * @return if Java applets are disabled in Internet Explorer for this user
   */
  public boolean getAppletsDisabled() {
    // If the lookup fails it stores 0 (not disabled), so a registry error is not retried on later
    // calls.
    if (-1 == m_appletsDisabledState)
      checkAppletsDisabled();
    
    return (1 == m_appletsDisabledState);
  }
  
  /**
   * Gets an iterator to walk the Java Plug-ins currently found on this system.
   * @return the iterator
   */
  public Iterator<JavaPlugInEntry> iterator() {
    return m_plugins.iterator();
  }
  
  /**
   * For a specific CLSID and Java version, check if the version should be marked as disabled
   * @param clsID the string representing the CLSID of the plugin in IE
   */
  protected void updateIfExtensionIsJava(String clsID) {
    // Both CLSID roots are checked. A match under either one marks every plug-in whose Java Home
    // equals the derived path.
    String value = "";
    String dll = "\\bin\\jp2iexp.dll";

    try {
      for (String clsIDKeyStr : ms_classIDs) {
        IRegistryKey clsIDKey = RegistryUtils.parseRegistryKey(clsIDKeyStr + "\\" + clsID);
        if (!m_service.doesKeyExist(clsIDKey))
          continue;
        
        IRegistryKey inprocServer32 = RegistryUtils.parseRegistryKey(clsIDKey.getFullName() + "\\InprocServer32");
        if (m_service.doesKeyExist(inprocServer32) && m_service.doesValueExist(inprocServer32, value)) {
          String pluginPath = m_service.getValue(inprocServer32, value).getStringValue();
          if (pluginPath.endsWith(dll)) {
            // Stripping the DLL suffix gives the Java Home. For example,
            // C:\Java\jre7\bin\jp2iexp.dll becomes C:\Java\jre7. replace() removes every
            // occurrence, not just the trailing one.
            String pluginJavaHome = pluginPath.replace(dll, "");
            // Plugins that claim to be the Java bridge
            for (JavaPlugInEntry p : m_plugins) {
              p.setAddOnDisabled(pluginJavaHome);
            }
          }
        }
      }
    }
    catch (RegistryException e) {
      // Failures are logged and dropped. Plug-ins marked before the error stay marked.
      m_sink.log(131072L, "updateIfExtensionIsJava: " + e);
    }
  }
  
  /**
   * Reads the HKEY_USERS\<sid>\Software\Microsoft\Windows\CurrentVersion\Ext\Settings keys and sees which CLSID entries are disabled (namely, by having "Flags" set to 1).
   * This information is part of the internal "enable Java" setting for Internet Explorer.
   */
  private void checkAddOnDisabled() {
    String flags = "Flags";
    try {
      // If the user's Ext\Settings key is absent, no add-on is marked disabled.
      if (!m_service.doesKeyExist(m_extSettingsKey))
        return;
      
      for (Iterator<String> i = m_service.getSubKeyNames(m_extSettingsKey); i.hasNext();) {
        String clsID = i.next();
        IRegistryKey clsKey = RegistryUtils.parseRegistryKey(m_extSettingsKey + "\\" + clsID);
        // Only a Flags value of exactly 1 counts. Other non-zero values leave the add-on enabled.
        if (m_service.doesValueExist(clsKey, flags) && (m_service.getValue(clsKey, flags).getIntValue() == 1)) {
          updateIfExtensionIsJava(clsID);
        }
      }
    }
    catch (RegistryException e) {
      m_sink.log(131072L, "checkAddOnDisabled: " + e);
    }
  }
  
  /**
   * Checks the user's 1C00 (Java) value under HKEY_USERS\<sid>\Software\Microsoft\Windows\CurrentVersion\Internet Settings\Zones\3\.
   * If that 1C00 value is 0, then Java applets are disabled.  Otherwise, they're not.
   */
  private void checkAppletsDisabled() {
    // If the value is absent or unreadable, applets are reported as enabled.
    short value = 0; // default to 0, not disabled

    String javaInvocationPolicy = "1C00";
    
    try {
      if (m_service.doesValueExist(m_zone3Key, javaInvocationPolicy)) {
        // A 1C00 value of 0 maps to state 1 (disabled). Any other value keeps state 0.
        if (0 == m_service.getValue(m_zone3Key, javaInvocationPolicy).getIntValue()) {
          value = 1;
        }
      }
    }
    catch (RegistryException e) {
      m_sink.log(131072L, "checkAppletsDisabled: " + e);
    }

    m_appletsDisabledState = value;
  }
  
  /**
   * See if a given registry key represents a Java version.  If so, then grab the JRE version and see if it 
   * belongs to any of the JREs found by a prior enumeration.
   */
  private void getVersionsFromJREs() {
    // Full versions such as 1.7.0_45 become 1.7.0.45. Bare majors such as 1.7 are skipped
    // silently. Any other subkey name is logged.
    Matcher fullMatcher = FULL_JAVA_VERSION.matcher("");
    Matcher majorMatcher = MAJOR_JAVA_VERSION.matcher("");
    
    String javaHome = "JavaHome";
    
    try {
      for (String javaSoft: ms_javaSoftKeys) {
        IRegistryKey jreKey = RegistryUtils.parseRegistryKey(javaSoft + "Java Runtime Environment");

        // Both the native and the WOW6432Node JavaSoft roots are read. A later root can overwrite
        // a version set from an earlier one for the same Java Home.
        if (!m_service.doesKeyExist(jreKey))
          continue;
        
        for (Iterator<String> i = m_service.getSubKeyNames(jreKey); i.hasNext();) {
          String curString = i.next();
          fullMatcher.reset(curString);
          majorMatcher.reset(curString);
          
          if (fullMatcher.matches()) {
            IRegistryKey curKey = RegistryUtils.parseRegistryKey(jreKey + "\\" + curString);
            if (m_service.doesValueExist(curKey, javaHome)) {
              String version = curString.replace("_", ".");
              String javaHomeDir = m_service.getValue(curKey, javaHome).getStringValue();
              // JREs including the "Java Home" directory
              for (JavaPlugInEntry j : m_plugins) {
                j.setVersion(javaHomeDir, version);
              }
            }
          }
          else if (!majorMatcher.matches()) {
            m_sink.log(131072L, "Unexpected JRE key: " + jreKey + "\\" + curString);
          }
        } 
      }
    }
    catch (RegistryException e) {
      // One registry error stops the scan of all remaining roots, not just the current key.
      m_sink.log(131072L, "getVersionsFromJREs: " + e);
    }
  }
  
  /**
   * Get a list of Java Plug-ins found in the registry.  This iterates through the various JavaSoft keys.
   */
  private void findJavaPlugins() {
    // Each plug-in subkey must hold both JavaHome and UseJava2IExplorer. If either is missing, the
    // key is logged and no entry is created.
    Matcher fullMatcher = FULL_JAVA_VERSION.matcher("");
    Matcher majorMatcher = MAJOR_JAVA_VERSION.matcher("");
    
    String javaHome = "JavaHome";
    String useJava2IExplorer = "UseJava2IExplorer";
    
    try {
      for (String javaSoft: ms_javaSoftKeys) {
        IRegistryKey pluginKey = RegistryUtils.parseRegistryKey(javaSoft + "Java Plug-in");
        if (!m_service.doesKeyExist(pluginKey))
          continue;
        
        for (Iterator<String> i = m_service.getSubKeyNames(pluginKey); i.hasNext();) {
          String curString = i.next();
          IRegistryKey curKey = RegistryUtils.parseRegistryKey(pluginKey + "\\" + curString);
          if (m_service.doesValueExist(curKey, javaHome) && m_service.doesValueExist(curKey, useJava2IExplorer)) {
            String javaHomeDir = m_service.getValue(curKey, javaHome).getStringValue();
            // Only 1 means enabled. 0 and any other integer give false.
            boolean useJava2IExplorerVal = (m_service.getValue(curKey, useJava2IExplorer).getIntValue() == 1);
            m_plugins.add(new JavaPlugInEntry(javaHomeDir, useJava2IExplorerVal));
          }
          else {
            m_sink.log(131072L, "Key '" + pluginKey + "\\" + curString + "' lacks expected values");
          }
        } 
      }
    }
    catch (RegistryException e) {
      m_sink.log(131072L, "findJavaPlugins: " + e);
    }
  }
  
  private IWindowsRegistryService m_service;
  
  private ILogSink m_sink;
  
  private IRegistryKey m_extSettingsKey;
  
  private IRegistryKey m_zone3Key;
  
  /**
   * 1 if disabled
   * 0 if not
   * -1 for unchecked
   */
  private short m_appletsDisabledState;
  
  private List<JavaPlugInEntry> m_plugins;

  // these are the paths to the CLSIDs to look for Java extension plugins, with and without wow64 
  protected static final List<String> ms_classIDs = Arrays.asList(new String[] {
    "HKEY_LOCAL_MACHINE\\SOFTWARE\\Classes\\CLSID\\",
    "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Classes\\CLSID\\"
  });
  
  protected static final List<String> ms_javaSoftKeys = Arrays.asList(new String[] {
      "HKEY_LOCAL_MACHINE\\SOFTWARE\\JavaSoft\\", 
      "HKEY_LOCAL_MACHINE\\SOFTWARE\\WOW6432NODE\\JavaSoft\\"
    });
    
  private static final Pattern FULL_JAVA_VERSION = Pattern.compile("\\d+\\.\\d+\\.\\d+_\\d+");
  private static final Pattern MAJOR_JAVA_VERSION = Pattern.compile("^\\d+\\.\\d+$");
    
  
  protected static final String ms_IEZonesKey = "Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\\Zones\\3\\";
  
  // invocation: <address> <domain> <username> <password>
  public static void main(String [] args) throws Exception {
   // Exits with status 1 unless exactly four arguments are given.
   if (args.length != 4) {
     System.out.println("Usage: IEJavaHelper <address> <domain> <username> <password>");
     System.exit(1);
   }
   
   String address = args[0];
   String domain = args[1];
   String username = args[2];
   String password = args[3];
   

   try {
     WMISession session = new WMISession(address, domain, username, password);
     IWMIQueryLanguageService wqlService = new WMIQueryLanguageService(session);
     WMIRegistryService wmiRegistry = new WMIRegistryService(session);
     String query = "select SID from win32_userAccount where name = \"" + username + "\"";
     String sid = wqlService.execute(query, "SID").getCimTypeString();
     ILogSink sink = new LogSinkSLF4JAdapter(LoggerConstants.DEFAULT_LOGGER);
     IEJavaHelper helper = new IEJavaHelper(wmiRegistry, sid, sink);
     helper.findPlugInsAndVersions();
     System.out.println("SID is " + sid);
     System.out.println("Globally, Java applets are " + (helper.getAppletsDisabled() ? "disabled" : "enabled"));
     
     for (Iterator<JavaPlugInEntry> iterator = helper.iterator(); iterator.hasNext();) {
       JavaPlugInEntry p = iterator.next();
       System.out.println("version is " + p.getVersion());
       System.out.println("\tEnabled for applets: " + (p.getUseJava2IExplorer() ? "true" : "false"));
       System.out.println("\tAdd-on disabled    : " + (p.getAddOnDisabled() ? "true" : "false"));
     }
   }
   catch (Exception e) {
     e.printStackTrace();
   }
  }
}
