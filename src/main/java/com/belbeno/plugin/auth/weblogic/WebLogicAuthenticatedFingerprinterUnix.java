/*
 * Registers registry.xml and bsu.sh as files for the base file-based search, then fingerprints
 * each found path by running a remote command and passing its output lines to the shared parser
 * helper. For bsu.sh it runs the report from the script's directory; for registry.xml it greps
 * version lines first and patch-id lines second. Patch ids are saved as a "patches" property only
 * when a fingerprint was built and at least one id was found. I/O failures are logged and yield
 * null.
 */
package com.belbeno.plugin.auth.weblogic;

import com.belbeno.collector.framework.IDataCollector;
import com.belbeno.fingerprint.software.SoftwareFingerprint;
import com.belbeno.io.LineInputStream;
import com.belbeno.log.ILogSink;
import com.belbeno.net.IRemoteExecutionService;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.plugin.auth.AuthenticatedUnixFileBasedFingerprinter;
import com.belbeno.util.PropertyUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/**
 * Looks for WebLogic by looking for either the "bsu.sh" or "registry.xml" files.  A search pattern can be
 * used to help look for these files in a more restricted scope than simply from "/".
 */
public class WebLogicAuthenticatedFingerprinterUnix extends
		AuthenticatedUnixFileBasedFingerprinter {
	private static final String REGISTRY_XML = "registry.xml";
	private static final String REGISTRY_XML_FPRINT_CMD = "grep 'WebLogic Server' ";
	private static final String REGISTRY_XML_PATCH_ENUM_CMD = "grep 'patch-id' ";
	private static final String BSU_SH = "bsu.sh";
	private static final String BSU_SH_FPRINT_PATCH_ENUM_CMD = "./bsu.sh -report";
	/**
	 * Property key whose value, when set, replaces the base class's default search path.
	 */
	private static final String ms_searchPath = "com.belbeno.nexpose.plugin.unixfilebasedfingerprinter.searchpath.weblogic";
	
	/**
	 * @param remoteService
	 * @param endpoint
	 * @param logSink
	 * @param dataCollector
	 * @param source
	 * @param pathMap
	 */
	public WebLogicAuthenticatedFingerprinterUnix(
			IRemoteExecutionService remoteService, ISessionEndpoint endpoint,
			ILogSink logSink, IDataCollector dataCollector, String source, 
			Map<String, List<String>> pathMap) {
		super(remoteService, endpoint, logSink, dataCollector, source, pathMap);
		
		m_expectedFiles.add( REGISTRY_XML);
		m_expectedFiles.add( BSU_SH );
	}

	@Override
	public SoftwareFingerprint performFingerprint( String filePath ) 
	{
		SoftwareFingerprint swFP = null;

		try {
			// bsu.sh is tested first, so a path containing both names is handled as bsu.sh; a path
			// containing neither returns null.
			if ( filePath.contains( BSU_SH ) ) 
			{
				swFP = getSoftwareFingerprintFromBSU( filePath, swFP );
			}
			else if ( filePath.contains( REGISTRY_XML ) ) 
			{
				swFP = getSoftwareFingerprintFromRegistryXML( filePath, swFP );
			}
		}
		catch( IOException e ) {

			// An exception leaves swFP null because the helper's return never reaches the
			// assignment.
			m_logSink.log( 131072L, "Error in attempting to fingerprint WebLogic:\n" + e );
		}

		return ( swFP );
	}
	
	@Override
	protected String getSearchPath() {
		return ( PropertyUtils.getString( ms_searchPath, super.getSearchPath(), m_logSink ) );
	}

	private SoftwareFingerprint getSoftwareFingerprintFromRegistryXML( String weblogicRegistryXMLPath, SoftwareFingerprint weblogicFingerprint ) throws IOException {

		// Quoting keeps a path with spaces or quotes as one grep argument.
		LineInputStream fingerprintCommandOutput = runRemoteCommand( REGISTRY_XML_FPRINT_CMD + shellQuote( weblogicRegistryXMLPath ) );
		
		if ( fingerprintCommandOutput != null ) {
			
			String line;
			// Every line is tried, so a later matching line replaces an earlier fingerprint.
			while ( ( line = fingerprintCommandOutput.readLine() ) != null ) {
				 weblogicFingerprint = m_fingerprinter.registryVersionFingerprint( weblogicFingerprint, line );
			}
			// The patch grep runs only when a version was found and not skipped by the helper's
			// ignored-prefix rule.
			if ( weblogicFingerprint != null ) {
				LineInputStream patchEnumCommandOutput = runRemoteCommand( REGISTRY_XML_PATCH_ENUM_CMD + shellQuote( weblogicRegistryXMLPath ) );
				if ( patchEnumCommandOutput != null ) {
					
					StringBuilder patchList = new StringBuilder();

					while ( ( line = patchEnumCommandOutput.readLine() ) != null ) {
						patchList = m_fingerprinter.registryPatchEnumeration( patchList, line );
					}
					if ( patchList.length() != 0) 
						m_dataCollector.saveSoftwareProperty( m_node, weblogicFingerprint, "patches", patchList.toString(), m_logSink );
				}
			}
		}

		return ( weblogicFingerprint );
	}

	private SoftwareFingerprint getSoftwareFingerprintFromBSU( String bsuScriptPath, SoftwareFingerprint weblogicFingerprint ) throws IOException {

		// The report command runs "./bsu.sh", so it must execute from the script's own directory.
		LineInputStream fingerprintCommandResult = runRemoteCommand( "cd " + shellQuote( getPathToFile( bsuScriptPath ) ) + " && " + BSU_SH_FPRINT_PATCH_ENUM_CMD );
		if ( fingerprintCommandResult != null )
		{
			StringBuilder patchList = new StringBuilder();
			
			String line;
			while ( ( line = fingerprintCommandResult.readLine() ) != null ) {

				// Until a base version is found, lines are tested for the Product Name/Version
				// pair; afterwards a patch set update line can replace it with that update's
				// version.
				if ( weblogicFingerprint == null ) {
					weblogicFingerprint = m_fingerprinter.bsuBasicVersionFingerprint( weblogicFingerprint, line );
				} else 
					weblogicFingerprint = m_fingerprinter.bsuPatchSetVersionFingerprint( weblogicFingerprint, line);

				// Patch ids are gathered from every line, whether or not a fingerprint exists yet.
				patchList = m_fingerprinter.bsuPatchEnumeration( patchList, line);
			}
			if (weblogicFingerprint != null)
				if (patchList.length() != 0) {
					m_dataCollector.saveSoftwareProperty( m_node, weblogicFingerprint, "patches", patchList.toString(), m_logSink );
				}
		}
		
		return ( weblogicFingerprint );
	}

	private String getPathToFile( String filePath ) {
		Path path = Paths.get( filePath );
		// Returns the directory part, e.g. "/opt/wls/bsu/bsu.sh" gives "/opt/wls/bsu".
		return ( path.getParent().toString() );
	}

	// Wraps a value in single quotes so the remote shell treats it as one literal argument.
	private static String shellQuote( String value ) {
		// Each embedded quote closes the quoted run, adds an escaped quote and reopens it, e.g.
		// /a/it's becomes '/a/it'\''s'.
		return ( "'" + value.replace( "'", "'\\''" ) + "'" );
	}

	/**
	 * One helper per instance; it carries the bsu line cache between calls.
	 */
	WebLogicAuthenticatedFingerprinter m_fingerprinter = new WebLogicAuthenticatedFingerprinter();
}
