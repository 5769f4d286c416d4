/*
 * Turns one line of JBoss install text into a Red Hat JBoss SoftwareFingerprint, taken from either
 * a version-file first line or a jboss.jar entry of a jar-versions listing. Both entry points
 * return the caller's fingerprint unchanged when nothing matches, so a caller can keep feeding
 * lines until the result is non-null.
 */
package com.belbeno.plugin.auth.jboss;

import com.belbeno.fingerprint.Version;
import com.belbeno.fingerprint.software.SoftwareFingerprint;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JBossEAPAuthenticatedFingerprinter {
	private static final Pattern ms_versionFilePattern = Pattern.compile(
			"^Red Hat JBoss Enterprise Application Platform - Version ([\\d+\\.]+\\d)");
	private static final Pattern ms_jarVersionFilePatternEAP = Pattern.compile(
			"<jar name=\"jboss.jar\" specVersion=\\\"([\\d+\\.]*\\w*)\" [\\S* ]* \\[(EAP)\\]");
	private static final Pattern ms_jarVersionFilePatternAS = Pattern.compile(
			"<jar name=\"jboss.jar\" specVersion=\\\"([\\d+\\.]*\\w*)\" [\\S* ]* (Application Server)");
	
	private ArrayList<Pattern> m_jarVersionPatterns = new ArrayList<Pattern>();

	public JBossEAPAuthenticatedFingerprinter() {
		// patterns are tried in this order; the first match wins
		m_jarVersionPatterns.add(ms_jarVersionFilePatternEAP);
		m_jarVersionPatterns.add(ms_jarVersionFilePatternAS);
	}

	/**
	 * Group 1 is the dotted version after "Version ", and any line this pattern matches is
	 * reported as EAP.
	 */
	protected SoftwareFingerprint fingerprintVersionFile(SoftwareFingerprint swFP, String stringToMatch) {
		Matcher match = ms_versionFilePattern.matcher(stringToMatch);
		if (!match.find()) {
			return swFP;
		}
		return buildSoftwareFingerprint(match.group(1), true);
	}

	/**
	 * If no pattern matches, the passed-in swFP comes back as is.
	 */
	protected SoftwareFingerprint fingerprintJarVersion(SoftwareFingerprint swFP, String stringToMatch) {
		for (Pattern fpPattern : m_jarVersionPatterns) {
			Matcher match = fpPattern.matcher(stringToMatch);
			if (match.find()) {
				// Only the EAP pattern's group 2 is "EAP"; the other pattern's group 2 is
				// "Application Server", which gives the product "JBoss AS".
				swFP = buildSoftwareFingerprint(match.group(1), "EAP".equals(match.group(2)));
				break;
			}
		}
		return swFP;
	}

	private SoftwareFingerprint buildSoftwareFingerprint(final String version, final Boolean isEAP) {
		String productConstant = "JBoss AS";
		if (isEAP) {
			productConstant = "JBoss EAP";
		}
		
		return new SoftwareFingerprint(1.0, "Red Hat", "Middleware", "JBoss", productConstant, new Version(version));
	}
}
