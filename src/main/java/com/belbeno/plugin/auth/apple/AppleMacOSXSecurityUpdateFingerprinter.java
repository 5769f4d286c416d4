/*
 * Fingerprints macOS security updates on a remote host by running system_profiler to get its
 * install history as XML. assertMacOSSecurityUpdates passes the command's stdout to PlistParser,
 * which turns each install entry into a map. It then drops the entries before the most recent "OS
 * X" install and saves every remaining entry whose name contains "Security Update" as a
 * MacOSSecurityUpdate patch. Command failure, empty output and parse errors are only logged, so
 * none of these reach the caller.
 */
package com.belbeno.plugin.auth.apple;

import com.belbeno.collector.framework.IDataCollector;
import com.belbeno.fingerprint.system.ISystemPatch;
import com.belbeno.io.PlistParser;
import com.belbeno.log.ILogSink;
import com.belbeno.net.INetworkNode;
import com.belbeno.net.IRemoteExecutionResult;
import com.belbeno.net.IRemoteExecutionService;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.SAXException;

public class AppleMacOSXSecurityUpdateFingerprinter
{
  public AppleMacOSXSecurityUpdateFingerprinter(INetworkNode node, IRemoteExecutionService remoteExecService,
          IDataCollector collector, ILogSink sink, String source)
  {
    m_node = Objects.requireNonNull(node, "Network Node required");
    m_remoteExecService = Objects.requireNonNull(remoteExecService, "Remote Execution service required");
    m_collector = Objects.requireNonNull(collector, "Data collector required");
    m_logSink = Objects.requireNonNull(sink, "Log sink required");
    m_source = Objects.requireNonNull(source, "Source required");
  }

  public void assertMacOSSecurityUpdates()
  {
    try
    {
      InputStream installHistoryStream = retrieveInstallHistory();

      if (installHistoryStream != null)
      {
        // PATH selects the nested dict elements of the profiler output, one per installed item;
        // each resulting map is read below by its "_name" key.
        List<Map<String, String>> installHistoryList = PlistParser.parse(installHistoryStream, PATH);
        removePreviousOSSecurityUpdates(installHistoryList);
        fingerprintSecurityUpdates(installHistoryList);
      }

    }
    catch (IOException | SAXException | XPathExpressionException e)
    {
      m_logSink.log(1048576L, m_source, "Exception thrown while fingerprinting Mac OS Security Updates: ", e);
    }
  }

  protected InputStream retrieveInstallHistory() throws IOException
  {
    final IRemoteExecutionResult installHistoryResult = m_remoteExecService.executeCommand(INSTALL_HISTORY_COMMAND, ms_timeout);

    // Requires both a successful run and present stdout. Otherwise null is returned and the caller
    // skips parsing entirely.
    if (installHistoryResult.isSuccessful() && installHistoryResult.hasStdOutput())
      return installHistoryResult.getStdOutput();

    else
    {
      m_logSink.log(1048576L, m_source, "Remote Execution either failed or had no stdout, no security updates will be fingerprinted");
      return null;
    }
  }

  protected void removePreviousOSSecurityUpdates(List<Map<String, String>> installHistoryList)
  {
    // Security updates appear underneath the last instance of an operating system being installed/upgraded
    // Everything before this entry is discarded since it belongs to a previous OS install
    int indexToRemove = -1;

    // After the loop, indexToRemove holds the position of the last entry named exactly "OS X". For
    // example, [A, OS X, B, OS X, C] gives 3, and clearing the first three entries leaves [OS X,
    // C].
    for (Map<String,String> dictMap : installHistoryList)
    {
      String name = dictMap.get(NAME);

      Matcher m = ms_osXPattern.matcher(name);

      if (m.matches())
        indexToRemove = installHistoryList.indexOf(dictMap);
    }

    // Nothing is removed when no entry matches (-1) or when the match is already first (0).
    // Clearing the subList edits the caller's list in place, so that list must be modifiable.
    if (indexToRemove > 0)
      installHistoryList.subList(0, indexToRemove).clear();
  }

  protected void fingerprintSecurityUpdates(List<Map<String, String>> installHistoryList)
  {
    for (Map<String,String> dictMap : installHistoryList)
    {
      String name = dictMap.get(NAME);
      // With matches() and the surrounding .*, any name that contains "Security Update" anywhere
      // qualifies.
      Matcher m = ms_securityUpdatePattern.matcher(name);

      if (m.matches())
      {
        ISystemPatch securityUpdate = new MacOSSecurityUpdate(name);

        // A failed save is logged and the loop moves on to the next entry.
        if (!m_collector.saveSystemPatch(m_node, securityUpdate, m_logSink))
          m_logSink.log(131072L, "Failed to save Mac OS Security Update fingerprint: " + name);

        else
          m_logSink.log(1048576L, m_source, "Successfully fingerprinted Mac OS Security Update: " + name);
      }
    }
  }

  private static final Pattern ms_osXPattern = Pattern.compile("^OS X$");
  private static final Pattern ms_securityUpdatePattern = Pattern.compile(".*Security Update.*");

  private final INetworkNode m_node;
  private final IRemoteExecutionService m_remoteExecService;
  private final IDataCollector m_collector;
  private final ILogSink m_logSink;
  private final String m_source;

  private static final String INSTALL_HISTORY_COMMAND = "/usr/sbin/system_profiler -xml SPInstallHistoryDataType";
  private static final String PATH = "//array/dict/array/dict";
  private static final String NAME = "_name";

  private static final int ms_timeout = 90000;
}
