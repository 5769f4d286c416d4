package com.belbeno.plugin.auth;

import com.belbeno.collector.framework.IDataCollector;
import com.belbeno.fingerprint.software.SoftwareFingerprint;
import com.belbeno.io.LineInputStream;
import com.belbeno.log.ILogSink;
import com.belbeno.net.INetworkNode;
import com.belbeno.net.IRemoteExecutionResult;
import com.belbeno.net.IRemoteExecutionService;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.net.unix.UnixUtils;
import com.belbeno.util.PropertyUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.IOUtils;

/**
 * Used to find files on an authenticated Unix host and performs fingerprinting of those files.
 */
public abstract class AuthenticatedUnixFileBasedFingerprinter
{
    
    /**
     * @param remoteService	     Execution service
     * @param ep                 Session Endpoint (contains host and port to connect to)
     * @param logSink            Log sink
     * @param dataCollector      Used to save the results of the finger printing (save Software info for the device).
     * @param source             The engine source the finger printer is running from
     * @param pathMap			 Map of paths to fingerprint. If this is null, then they need to be populated when findFiles() is called.
     */
    public AuthenticatedUnixFileBasedFingerprinter(IRemoteExecutionService remoteService, ISessionEndpoint ep, ILogSink logSink, IDataCollector dataCollector, String source,
                                                    Map<String, List<String>> pathMap)
    {
        // Every collaborator is checked for null at once, so a bad call fails here rather than
        // during a scan. The path map is the only argument allowed to be null; if it is null,
        // findFiles() discovers the paths.
        m_remoteService = Objects.requireNonNull(remoteService);
        m_endpoint      = Objects.requireNonNull(ep);
        m_node          = Objects.requireNonNull(ep.getNetworkNode());
        m_dataCollector = Objects.requireNonNull(dataCollector);
        m_logSink       = Objects.requireNonNull(logSink);
        m_source        = Objects.requireNonNull(source);
        m_pathMap		= pathMap;
        
        // These assignments replace the lists made by the field initializers, so subclasses must
        // fill m_expectedFiles after super(...) returns.
        m_expectedFiles = new ArrayList<>();
        m_foundFiles    = new ArrayList<>();
    }

    /**
     * Attempts to find and fingerprint the file(s).
     *
     * @return true if the finerprint was saved
     */
    public boolean fingerprintAndAssert()
    {
        // Returns true only if at least one fingerprint was saved. A failed save is logged and
        // does not stop the remaining paths.
        boolean foundAtLeastOneFingerprint = false;

        // Look for the specified expectedFiles in the expected directories
        ArrayList<String> filePathsToFingerprint = new ArrayList<>();  // only stores full paths that we will fingerprint

        // This must run before m_pathMap is read, because it may fill the map. If discovery
        // throws, the map stays null, nothing is fingerprinted and false is returned.
        findFiles(); //looks for expected files from OS in the search path (auth host will default to a search of /opt/ ) and stores paths map.
        
        // If the map is null or empty, then we didn't find anything to fingerprint
        		
        if ((m_pathMap != null) && (!m_pathMap.isEmpty()))
        {
        	// TODO: Additional logic can be added here to remove duplicate files found that may exist if the search returned more than one result.
        	for (String file: m_expectedFiles)
        	{
        	   filePathsToFingerprint.addAll( getFilePathsForFile(file));
        	}
        	
        }
        
        // Paths listed under more than one expected name, or listed twice, are fingerprinted and
        // saved once per occurrence.
        for(String filePath: filePathsToFingerprint)
        {
           SoftwareFingerprint swFP = performFingerprint(filePath);
           
           // A null result from performFingerprint means the file was not identified, so there is
           // nothing to save.
           if(swFP != null)
           {
               if (m_dataCollector.saveSoftwareFingerprint(m_node, swFP, m_source, m_logSink))
               {
                   foundAtLeastOneFingerprint = true;
               }
               else
               {
                   m_logSink.log(131072L, "Error saving software fingerprint");
               }
           }
        }

        return foundAtLeastOneFingerprint;
    }

    /**
     * Returns an empty list for a name that is not in the map. Stored values are cast to
     * ArrayList, so whoever fills the map must store ArrayList values. m_pathMap must be non-null
     * here.
     */
    protected ArrayList<String> getFilePathsForFile(String file)
    {
    	ArrayList<String> filePaths = new ArrayList<String>(); // must instantiate so we don't return null if the key isn't found in the map. 
    	
    	if (m_pathMap.containsKey(file))
    		filePaths = (ArrayList<String>) m_pathMap.get(file);

		return filePaths;  
    }
    
    /**
     * Discovery runs only while the map is null. A supplied map, even an empty one, is used as it
     * is. The search uses m_expectedFiles as the names to look for, so that list must be filled
     * first.
     */
    protected void findFiles()
    {
    	try
    	{
    	    // We only want to find files if the m_pathMap was given null input (it was null on initialization)
    		// If it isn't null, then it has been initialized and populated with paths.
    		// This logic is so we can call this at fingerprint time or that can populate the path map at the scan time and pass it into us at fitnerprint time 
    		if (m_pathMap == null)
    			m_pathMap = UnixUtils.findPaths(m_remoteService, getSearchPath(), m_expectedFiles, m_logSink);

    	}
        catch (IOException e)
        {
        	m_logSink.log(131072L, "Failed to execute file discovery command on host");
        }
    }
    
    /**
     * Run a command on the remote filesystem
     * @param command Command to run
     * @return InputStream with standard out data
     */
    @Deprecated
    protected LineInputStream runRemoteCommand(String command)
    {
        // Returns null if the command throws IOException or writes nothing to standard output, so
        // callers must check for null. Standard error is only logged; any standard output is still
        // returned.
        LineInputStream commandOutput = null;
        try
        {
        	m_logSink.log(1048576L, "Executing the following command on host: " + command);
            
        	IRemoteExecutionResult res = m_remoteService.executeCommand(command, getRemoteExecCmdTimeoutMs());
            if(res.hasStdError())
                m_logSink.log(131072L, "Running command [" + command + "] returned error code (" +res.getReturnCode() + ") with the message:\n" + IOUtils.toString(res.getStdError()));
            
            if(res.hasStdOutput()) 
            	commandOutput = new LineInputStream(res.getStdOutput());
            
        } catch (IOException e)
        {
        	m_logSink.log("Error executing command (" + command + ") on host: " + e);
        }
        return commandOutput;
    }
    
    /**
     * Return null when the file cannot be identified. Every non-null result is saved to the data
     * collector.
     */
    protected abstract SoftwareFingerprint performFingerprint(String filePath);
    
    protected String getSearchPath()
    {
        return PropertyUtils.getString(ms_searchPath, ms_defaultSearchPath, m_logSink);
    }
    
    protected int getRemoteExecCmdTimeoutMs()
    {
        // The timeout property is read with 10000 ms as the lower bound, 300000 ms as the upper
        // bound and 60000 ms as the default.
        return PropertyUtils.getInteger(ms_commandTimeoutProperty, ms_defaultMinTimeoutMs, ms_defaultMaxTimeoutMs, ms_defaultTimeoutMs, m_logSink);        
    }
    
    /**
     * This is the live list, not a copy, so adding to it changes which names are searched for and
     * fingerprinted.
     */
    protected ArrayList<String> getExpectedFiles()
    {
    	return m_expectedFiles;
    }
    
    protected ArrayList<String> m_expectedFiles = new ArrayList<String>();  // use this to set only one file to find. we must initialize this so it isn't null.
    protected ArrayList<String> m_foundFiles;
    
    protected final IRemoteExecutionService m_remoteService;
    protected final INetworkNode m_node;
    protected final ILogSink m_logSink;
    protected final IDataCollector m_dataCollector;
    
    private Map<String, List<String>> m_pathMap;
    private final ISessionEndpoint m_endpoint;
    private final String m_source;
    private static final String ms_defaultSearchPath = "/opt";
    private static final String ms_searchPath = "com.belbeno.nexpose.plugin.unixfilebasedfingerprinter.searchpath";
    private static final int ms_defaultMinTimeoutMs = 10000;
    private static final int ms_defaultTimeoutMs = 60000;
    private static final int ms_defaultMaxTimeoutMs = (1000 * 60 * 5); //5 mins in ms
    private static final String ms_commandTimeoutProperty = "com.belbeno.nexpose.plugin.unixfilebasedfingerprinter.commandtimeout";

}
