package com.belbeno.plugin.auth.windows.helpers;

import com.belbeno.fingerprint.Version;
import com.belbeno.fingerprint.software.ISoftwareFingerprint;
import com.belbeno.fingerprint.software.SoftwareFingerprint;
import com.belbeno.log.ILogSink;
import com.belbeno.winreg.IRegistryKey;
import com.belbeno.winreg.IWindowsRegistryService;
import com.belbeno.winreg.RegistryException;
import com.belbeno.winreg.RegistryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * This class is designed to find and parse registry information associated with the Microsoft Office 2010 IME (Input Method Editor)
 * packages installed on a system.
 */
public final class IMEHelper {
  
  /**
   * Collects fingerprints of the installed IME 2010 packages.  Requires a service and a sink.  The service must be able to enum keys and values and the sink must not be null.
   * @param service the service that can read from the Windows Registry
   * @param sink the sink that gets debug messages
   * @return the fingerprints of the IME packages found
   */
  public static List<ISoftwareFingerprint> getFingerprints(IWindowsRegistryService service, ILogSink sink) {
    // Keyed by product name, so a package found later replaces the version of an earlier one with
    // the same language.
    Map<String, Version> versionMap = new HashMap<String, Version>(4);
    
    if (null == service)
      throw new IllegalArgumentException("service cannot be null");
    if (null == sink)
      throw new IllegalArgumentException("sink cannot be null");
    if (!service.canEnumKeys())
      throw new IllegalArgumentException("service must be able to enumerate keys");
    if (!service.canEnumValues())
      throw new IllegalArgumentException("service must be able to enumerate values");

    // One matcher is reused for every package name.
    Matcher imeNameMatcher = IME_2010_PATTERN.matcher("");
    
    for (IRegistryKey key : IME_KEYS) {
      try {
        if (!service.doesKeyExist(key))
          continue;
        
        // A RegistryException skips the rest of this base key only. The remaining IME_KEYS are
        // still searched.
        for (Iterator<String> i = service.getSubKeyNames(key); i.hasNext();) {
          String packageHex = i.next();
          IRegistryKey packageKey = RegistryUtils.parseRegistryKey(key + "\\" + packageHex);
          if (service.doesValueExist(packageKey, IME_2010_NAME_VALUE) && service.doesValueExist(packageKey, IME_2010_VERSION_VALUE)) {
            String programName = service.getValue(packageKey, IME_2010_NAME_VALUE).getStringValue();
            String programVersion = service.getValue(packageKey, IME_2010_VERSION_VALUE).getStringValue();
            // Blank names or versions are skipped before matching or Version parsing.
            if (!StringUtils.isBlank(programName) && !StringUtils.isBlank(programVersion)) {
              imeNameMatcher.reset(programName);
              // "Microsoft Office IME (Japanese) 2010" and the IMESS form both give the product
              // "IME 2010 (Japanese)". The parentheses are kept.
              if (imeNameMatcher.matches()) {
                String product = "IME 2010 " + imeNameMatcher.group(1);
                Version version = new Version(programVersion);
                versionMap.put(product, version);
              }
            }
          }
        }
      }
      catch (RegistryException e) {
        sink.log(131072L, "Exception looking at " + key + ": " + e);
      }
    }
    
    List<ISoftwareFingerprint> fingerprints = new ArrayList<ISoftwareFingerprint>();
    // The fingerprints come out in HashMap order, which is unspecified. An empty list means no
    // matching package was found.
    for (String imeProduct : versionMap.keySet()) {
      fingerprints.add(new SoftwareFingerprint(1.0, "Microsoft", "Productivity", "Office 2010", imeProduct, versionMap.get(imeProduct)));
    }
    return fingerprints;
  }
  
  private IMEHelper() {
    
  }
  
  protected static final List<IRegistryKey> IME_KEYS = RegistryUtils.getSoftwareKeys("HKEY_LOCAL_MACHINE\\Software\\Microsoft\\Office\\14.0\\Common\\InstalledPackages");
  
  private static final Pattern IME_2010_PATTERN = Pattern.compile("Microsoft Office IME(?:SS)? (\\(.+\\)) 2010");
  
  /**
   * The name (internal name, not publicly) of the package, including the language name
   */
  protected static final String IME_2010_NAME_VALUE = "";
  
  protected static final String IME_2010_VERSION_VALUE = "ProductVersion";
}
