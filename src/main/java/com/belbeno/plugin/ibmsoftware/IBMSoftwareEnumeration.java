package com.belbeno.plugin.ibmsoftware;

import com.belbeno.collector.framework.IDataCollector;
import com.belbeno.fingerprint.software.IClassConstants;
import com.belbeno.fingerprint.software.IFamilyConstants;
import com.belbeno.fingerprint.software.SoftwareFingerprint;
import com.belbeno.io.LineInputStream;
import com.belbeno.log.ILogSink;
import com.belbeno.net.IRemoteExecutionResult;
import com.belbeno.net.IRemoteExecutionService;
import com.belbeno.net.ISessionEndpoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

/**
 * This class manages fingerprinting of IBM installed software based on output
 * of the IBM imcl application processing a listInstalledPackages command
 */
public class IBMSoftwareEnumeration
{
	/**
	 * Builds the imcl paths to try: the bare name first, then one under each directory. For
	 * dirLocations ["/opt/tools"] the list is ["imcl", "/opt/tools/imcl"]. The directory list
	 * itself is not kept.
	 */
	public IBMSoftwareEnumeration(
			IRemoteExecutionService service,
			ArrayList<String> dirLocations,
			IDataCollector dataCollector,
			ISessionEndpoint endpoint,
			String source,
			ILogSink sink)
	{
		m_service = Objects.requireNonNull(service, "service argument is required");
		
		Objects.requireNonNull(dirLocations, "dirLocations argument is required");
		
		m_dataCollector = Objects.requireNonNull(dataCollector, "dataCollector argument is required");
		
		m_endpoint = Objects.requireNonNull(endpoint, "endpoint argument is required");
		
		m_source = Objects.requireNonNull(source, "source argument is required");
		
		m_sink = Objects.requireNonNull(sink, "logsink argument is required");

		m_managerLocations = new ArrayList<String>();
		m_managerLocations.add(ms_imcl);
		for(String dir : dirLocations)
		{
			m_managerLocations.add(dir + "/"  + ms_imcl);
		}
	}

	/**
	 * Tries every location in turn and does not stop after a success, so each location where imcl
	 * runs has its features saved. A failure at one location is logged and the loop moves on;
	 * nothing is thrown to the caller.
	 */
	public void enumerateSoftware()
	{
		if(m_service.isOutputReturned() == false)
		{
			//Fingerprinting requires output from the remote execution engine -- if it doesn't return it, then we're done
			m_sink.log("Remote execution service does not support output so cannot be used");
		}
		else
		{
			for(String location : m_managerLocations)
			{
				// Declared outside the try so the catch block can close a result obtained before the
				// failure at this location.
				IRemoteExecutionResult result = null;

				try
				{
					// For the bare location this yields "imcl listInstalledPackages -long".
					String cmdLine =  location + " " + ms_cmdLineFlags;

					m_sink.log(1048576L, "Attempting to execute: " + cmdLine);

					//Execute imcl
					result = m_service.executeCommand(cmdLine);

					// A run that succeeds without stdout is treated as a failure.
					if(result.isSuccessful() && result.hasStdOutput())
					{
						m_sink.log(1048576L, "imcl successfully executed");

						//Parse software features
						ArrayList<IBMFeature> features = parseFeatures(result);
						if(features.isEmpty() == false)
						{
							//Attempt to fingerprint the set of features that we assembled
							fingerprint(features);
						}
						else
						{
							m_sink.log(131072L, "imcl did not return any output but ran successfully, cannot instrument software");
						}
					}
					else
					{
						m_sink.log(1048576L, "Failed to execute imcl");
					}

					result.close();
				}
				catch(Exception e)
				{
					// Also reached on parse errors from IBMSoftwareParser and on save failures
					// from fingerprint(), not only execution errors.
					m_sink.log(131072L, "Error attempting to execute imcl: " + e.toString());

					if(result != null)
					{
						result.close();
					}
				}
			}
		}

	}

	/**
	 * Called to parse the list of IBM features from the specified execution result.
	 * @param result
	 * @return
	 * @throws IBMSoftwareEnumerationException
	 * @throws IOException
	 */
	protected ArrayList<IBMFeature> parseFeatures(IRemoteExecutionResult result) throws IBMSoftwareEnumerationException, IOException
	{
		//Output for listInstalledPackages command is read as UTF-8
		ArrayList<IBMFeature> features = new ArrayList<>();

		// Every output line must parse. The first bad line throws IllegalArgumentException, and
		// nothing from this result is saved.
		if(result.hasStdOutput())
		{
			LineInputStream in = new LineInputStream(result.getStdOutput());

			String featureLine = null;
			while((featureLine = in.readLine("UTF-8")) != null)
			{
				//Parse the next IBM software feature and add to list
				features.add(
						IBMSoftwareParser.parseIBMFeatureString(featureLine));
			}
		}
		else
		{
			throw new IBMSoftwareEnumerationException("Expected stdout from imcl tool");
		}

		return features;
	}

	/**
	 * Called to assert software fingerprints against the data store for all of the specified features
	 * @param features
	 * @throws IBMSoftwareEnumerationException
	 */
	protected void fingerprint(ArrayList<IBMFeature> features) throws IBMSoftwareEnumerationException
	{
		// Stops at the first feature that fails to save; features saved before it stay saved.
		for(IBMFeature feature : features)
		{
			// Vendor is always "IBM" and class and family are unknown; only name and version come
			// from the feature.
			SoftwareFingerprint fp = new SoftwareFingerprint(
					1.0,
					"IBM",
					IClassConstants.UNKNOWN, 
					IFamilyConstants.UNKNOWN,
					feature.getName(),
					feature.getVersion());

			if(m_dataCollector.saveSoftwareFingerprint(m_endpoint.getNetworkNode(), fp, m_source, m_sink) == false)
			{
				m_sink.log(131072L, "Failed to assert IBM software fingerprint");
				throw new IBMSoftwareEnumerationException("Failed to assert IBM software fingerprint");
			}
		}
	}

	private IRemoteExecutionService m_service;
	private ArrayList<String> m_managerLocations;
	private IDataCollector m_dataCollector;
	private ISessionEndpoint m_endpoint;
	private final String m_source;
	private final ILogSink m_sink;
	
	private static final String ms_imcl = "imcl";
	private static final String ms_cmdLineFlags = "listInstalledPackages -long";
}
