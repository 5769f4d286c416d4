package com.belbeno.plugin.auth.windows.helpers;

import com.belbeno.log.ILogSink;
import com.belbeno.net.wmi.WMIRegistryService;
import com.belbeno.net.wmi.WMISession;
import com.belbeno.net.wmi.exception.WMIException;
import com.belbeno.winreg.IRegistryKey;
import com.belbeno.winreg.IRegistryValue;
import com.belbeno.winreg.IWindowsRegistryService;
import com.belbeno.winreg.RegistryException;
import com.belbeno.winreg.RegistryUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is built to collect some of the Microsoft KBs that are indicated in the Windows Registry.
 */
public class MicrosoftRegistryPatchHelper {
  
  /**
   * Constructor.  Requires a service and a sink
   * @param service the service that can read Windows Registry data; if null is passed, an exception is thrown
   * @param sink the log sink that spits out debug messages; if null, no messages are generated
   * @throws IllegalArgumentException if the service is null or cannot enumerate keys and values
   */
  public MicrosoftRegistryPatchHelper(IWindowsRegistryService service, ILogSink sink) throws IllegalArgumentException {
    // The sink is not checked, so every log call below guards against null.
    if (null == service)
      throw new IllegalArgumentException("service cannot be null");
    if (!service.canEnumKeys())
      throw new IllegalArgumentException("service must be able to enumerate keys");
    if (!service.canEnumValues())
      throw new IllegalArgumentException("service must be able to enumerate values");
    
    m_sink = sink;
    m_service = service;
    
    // All collection happens here in the constructor. Later registry changes are not seen by
    // getKBs().
    for (IRegistryKey key : SEARCH_SUBKEYS_LIST) {
      collectKbsFromSubKeys(key);
    }
    
    for (IRegistryKey key : SEARCH_VALUES_LIST) {
      collectKbsFromValues(key);
    }
  }
  
  /**
   * Gets all KBs that have been collected.
   * @return the iterator of all the KBs collected so far
   */
  public Iterator<Integer> getKBs() {
    // The set drops duplicates, so a KB found under several keys appears once. The iteration order
    // is unspecified.
    return m_kbs.iterator();
  }
  /**
   * Help collect the KB values in the names of the subkeys of a key
   * @param key the key to enumerate over and see if there are KBs associated with the keys' names
   */
  private void collectKbsFromSubKeys(IRegistryKey key) {
    Matcher m = KB_PATTERN_PARSER.matcher("");
    try {
      if (!m_service.doesKeyExist(key))
        return;
      
      for (Iterator<String> i = m_service.getSubKeyNames(key); i.hasNext(); ) {
        String curString = i.next();
        m.reset(curString);
        // A digit run longer than ten (beyond int range) makes Integer.valueOf throw
        // NumberFormatException, which is not caught here.
        if (m.matches())
          m_kbs.add(Integer.valueOf(m.group(1)));
      }
    }
    catch (RegistryException e) {
      if (null != m_sink)
        m_sink.log(1048576L, "Registry exception " + e + " under key " + key);
    }
  }
  
  /**
   * Help collect the KB values in the string values of a key
   * @param key the key to enumerate over and see if there are KBs associated with its values' data
   */
  private void collectKbsFromValues(IRegistryKey key) {
    Matcher m = KB_PATTERN_PARSER.matcher("");
    try {
      if (!m_service.doesKeyExist(key))
        return;
      
      for (Iterator<String> i = m_service.getValueNames(key); i.hasNext(); ) {
        IRegistryValue curValue = m_service.getValue(key, i.next());
        try {
          // Values that cannot be read as strings throw here and are skipped one by one, so the
          // loop goes on.
          String curString = curValue.getStringValue();
          m.reset(curString);
          if (m.matches())
            m_kbs.add(Integer.valueOf(m.group(1)));
        }
        catch (RegistryException e) {
          // this just indicates that the value wasn't valid for string conversion
        }
      }
    }
    catch (RegistryException e) {
      if (null != m_sink)
        m_sink.log(1048576L, "Registry exception " + e + " under key " + key);
    }
  }
  
  /**
   * The match ignores case and needs at least six digits. With the greedy leading .*, the last
   * qualifying KB in the string is taken. For example, "Package_for_KB2918614~..." gives 2918614.
   */
  private static final Pattern KB_PATTERN_PARSER = Pattern.compile(".*KB(\\d{6,}).*", Pattern.CASE_INSENSITIVE);
  
  /**
   * EXPECTED_NUM_KBS only sets the initial capacity. The set grows past 30 as needed.
   */
  private final Set<Integer> m_kbs = new HashSet<Integer>(EXPECTED_NUM_KBS);
  
  private final ILogSink m_sink;
  
  private IWindowsRegistryService m_service;
  
  private static final int EXPECTED_NUM_KBS = 30;
  
  private static final List<IRegistryKey> SEARCH_SUBKEYS_LIST = Arrays.asList(new IRegistryKey[] {
    RegistryUtils.parseRegistryKey("HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Windows\\CurrentVersion\\Component Based Servicing\\packages"),
    RegistryUtils.parseRegistryKey("HKEY_LOCAL_MACHINE\\Software\\WOW6432NODE\\Microsoft\\Windows\\CurrentVersion\\Component Based Servicing\\packages")
  });
  
  private static final List<IRegistryKey> SEARCH_VALUES_LIST = Arrays.asList(new IRegistryKey[] {
    RegistryUtils.parseRegistryKey("HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Internet Explorer"),
    RegistryUtils.parseRegistryKey("HKEY_LOCAL_MACHINE\\Software\\WOW6432NODE\\Microsoft\\Internet Explorer")
  });
  
  public static void main(String args[]) throws Exception {
    if (args.length != 4) {
      System.out.println("Usage: MicrosoftRegistryPatchHelper <address> <domain> <username> <password>");
      System.exit(-1);
    }

    String address = args[0];
    String domain = args[1];
    String username = args[2];
    String password = args[3];
    try {
      WMISession session = new WMISession(address, domain, username, password);
      WMIRegistryService wmiRegistry = new WMIRegistryService(session);
      // A null sink is accepted here, so registry errors are not reported when run this way.
      MicrosoftRegistryPatchHelper helper = new MicrosoftRegistryPatchHelper(wmiRegistry, null);
      for (Iterator<Integer> i = helper.getKBs(); i.hasNext(); ) {
        System.out.println("KB" + i.next());
      }
    } catch (WMIException exception) {
      exception.printStackTrace();
    } 
  }
}
