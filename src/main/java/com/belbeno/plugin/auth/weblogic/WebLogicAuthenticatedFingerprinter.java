/*
 * Turns single lines of WebLogic tool output into version fingerprints and comma-separated patch
 * lists. Each method takes the result so far plus one line and returns either that result
 * unchanged or a replacement, so callers loop over output lines and feed the result back in. The
 * bsu version parser keeps the previous line in instance state, so one instance must see a
 * report's lines in order.
 */
package com.belbeno.plugin.auth.weblogic;

import com.belbeno.fingerprint.Version;
import com.belbeno.fingerprint.software.SoftwareFingerprint;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebLogicAuthenticatedFingerprinter {
	private static final Pattern ms_registryXMLBasedVersionPattern = Pattern.compile( ".*WebLogic Server\".*\"(\\d+\\.\\d+(?:\\.\\d+)+)\"." );
	/**
	 * The trailing X* accepts zero X characters, so any "installed" patch-id entry matches.
	 */
	private static final Pattern ms_registryXMLBasedPatchPattern = Pattern.compile( "patch-id=\"([0-9]+)\"\\sstatus=\"installed\"X*" );
	private static final Pattern ms_bsuBasedPatchPattern = Pattern.compile( "CR\\(s\\)\\.+\\s([0-9]+)" );
	/**
	 * Spans two lines: the Product Name line and the Product Version line after it, joined by the
	 * newline that the line cache supplies.
	 */
	private static final Pattern ms_bsuBasicVersionPattern = Pattern.compile( ".*Product Name\\.+\\sWebLogic Server\\n.*Product Version\\.+.\\s(\\d+\\.\\d+(?:\\.\\d+)+)" );
	private static final Pattern ms_bsuPatchSetVersionPattern = Pattern.compile( ".*Description\\.+\\sWLS\\sPATCH\\sSET\\sUPDATE\\s(\\d+\\.\\d+(?:\\.\\d+)+)");
	/**
	 * Holds the previous line plus "\n"; it starts empty, so the first line is matched alone.
	 */
	private String m_bsuLineCache = "";

	private static final String ms_weblogicRegistryIgnoreVersion = "10";
	
	protected SoftwareFingerprint bsuBasicVersionFingerprint( SoftwareFingerprint swFP, String stringToMatch ) {

		Matcher match = ms_bsuBasicVersionPattern.matcher( m_bsuLineCache + stringToMatch );
		m_bsuLineCache = stringToMatch + "\n";

		if ( !match.find() ) {
			return swFP;
		}

		swFP = buildSoftwareFingerprint( match.group( 1 ) );
			
		return swFP;
	}

	protected SoftwareFingerprint bsuPatchSetVersionFingerprint( SoftwareFingerprint swFP, String stringToMatch ) {
		Matcher match = ms_bsuPatchSetVersionPattern.matcher( stringToMatch );

		if ( !match.find() ) {
			return swFP;
		}

		swFP = buildSoftwareFingerprint( match.group( 1 ) );
			
		return swFP;
	}

	protected SoftwareFingerprint registryVersionFingerprint( SoftwareFingerprint swFP, String stringToMatch ) {
		Matcher match = ms_registryXMLBasedVersionPattern.matcher( stringToMatch );

		if ( !match.find() ) {
			return swFP;
		}

		String version = match.group( 1 );

		// When the version is skipped, the caller's fingerprint (possibly null) is returned
		// unchanged.
		if ( !version.startsWith( ms_weblogicRegistryIgnoreVersion) ) {
			swFP = buildSoftwareFingerprint( match.group( 1 ) );
		}
			
		return swFP;
	}

	protected StringBuilder registryPatchEnumeration ( StringBuilder patchList, String stringToMatch ) {

		Matcher match = ms_registryXMLBasedPatchPattern.matcher( stringToMatch );
		
		if ( match.find() ) {
			// A separator is added only after the first id, so "123" then "456" gives "123, 456";
			// each line contributes at most its first match.
			if (patchList.length() !=0) 
				patchList.append(", ");
			patchList.append( match.group( 1 ) );
		}
		return patchList;
	}

	protected StringBuilder bsuPatchEnumeration( StringBuilder patchList, String stringToMatch) {

		Matcher match = ms_bsuBasedPatchPattern.matcher( stringToMatch );

		if ( match.find() ) {
			if (patchList.length() !=0) 
				patchList.append(", ");
			patchList.append( match.group( 1 ) );				
		}
		return patchList;
	}		

	private SoftwareFingerprint buildSoftwareFingerprint(String version) {
		// Confidence, vendor, class, family and product are fixed; only the version varies.
		return ( new SoftwareFingerprint( 1.0, "Oracle", "Middleware", "WebLogic Server", 
				"WebLogic Administration Console", new Version( version ) ) ); 
	}
}
