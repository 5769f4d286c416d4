package com.belbeno.plugin.auth.jboss;

import com.google.common.base.Strings;
import com.belbeno.collector.framework.IDataCollector;
import com.belbeno.fingerprint.software.SoftwareFingerprint;
import com.belbeno.io.LineInputStream;
import com.belbeno.log.ILogSink;
import com.belbeno.net.IRemoteExecutionService;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.plugin.auth.AuthenticatedUnixFileBasedFingerprinter;
import com.belbeno.util.PropertyUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JBossEAPAuthenticatedFingerprinterUnix extends AuthenticatedUnixFileBasedFingerprinter {

	public JBossEAPAuthenticatedFingerprinterUnix(IRemoteExecutionService remoteService,
			ISessionEndpoint ep,
			ILogSink logSink, IDataCollector dataCollector,
			String source, Map<String, List<String>> pathMap) {
		super(remoteService, ep, logSink, dataCollector, source, pathMap);

		// performFingerprint handles only paths containing one of these two names. Any other path
		// yields null.
		m_expectedFiles.add(ms_jbossVersionTxt);
		m_expectedFiles.add(ms_jbossJarVersionsXML);

	}

	private static final String ms_jbossVersionTxt = "version.txt";
	private static final String ms_jbossJarVersionsXML = "jar-versions.xml";

	private static final String ms_searchPath = "com.belbeno.nexpose.plugin.unixfilebasedfingerprinter.searchpath.jboss";
	
	private static final Pattern ms_fileHashPatternMD5Sum = Pattern.compile("(?<hash>[\\S]*)\\s+(?<path>[\\S]*)");
	private static final Pattern ms_fileHashPatternMD5 = Pattern.compile("^MD5 \\((?<path>[\\S]+)\\) = (?<hash>\\S+)$");

	JBossEAPAuthenticatedFingerprinter m_fingerprinter = new JBossEAPAuthenticatedFingerprinter();
	private static final String JBOSS_IGNORE_PATH = "/.installation/patches";

	@Override
	public SoftwareFingerprint performFingerprint(String filePath) {
		SoftwareFingerprint swFP = null;

		// Anything below a /.installation/patches directory never produces a fingerprint.
		if (ignoreFile(filePath)) {
			return swFP;
		}

		try {
			// read the first line of version.txt, or the jboss.jar entry of jar-versions.xml
			if (filePath.contains("/" + ms_jbossVersionTxt)) {
				// The flag selects the pattern: true uses the version.txt pattern, false uses the
				// jar-versions.xml patterns.
				swFP = execFingerprintCommand("head -n 1 " + shellQuote(filePath), swFP, true);
			} else if (filePath.contains("/" + ms_jbossJarVersionsXML)){
				swFP = execFingerprintCommand("grep \"jboss.jar\" " + shellQuote(filePath), swFP, false);
			} else {
				return swFP;
			}

			// Hashes and patches are saved as properties of swFP, so they are collected only once
			// a version was found.
			if (swFP != null) {
				String installRoot = findInstallRoot(filePath);
				if (installRoot != null) {
					
					// MD5 hashes of commons-collections<wildcard>.jar
					HashMap<String, String> fileHashes = enumerateFileHashes(installRoot);
					if (fileHashes != null) {
						for (Map.Entry<String, String> fileHash : fileHashes.entrySet()) {
							m_dataCollector.saveSoftwareProperty(m_node, swFP, fileHash.getKey(), fileHash.getValue(), m_logSink);
						}
					}

					// applied patches
					String patches = enumeratePatches(installRoot);
					if (!Strings.isNullOrEmpty(patches)) {
						m_dataCollector.saveSoftwareProperty(m_node, swFP, "patches", patches, m_logSink);	
					}
				}
			}
		} catch (IOException e) {
			// A read failure still returns whatever fingerprint was set before it.
			m_logSink.log(131072L, "Error fingerprinting JBoss instance " + e.getLocalizedMessage());
		}
		return swFP;
	}

	/*
	 * Determines the install root from the location of version.txt or jboss-as/jar-versions.xml.
	 * Returns null if neither is part of the path.
	 */
	protected String findInstallRoot(String filePath) {
		// "/opt/jboss/version.txt" gives "/opt/jboss/", and "/opt/jboss/jboss-as/jar-versions.xml"
		// also gives "/opt/jboss/". The root keeps its trailing slash, which enumeratePatches
		// relies on when it appends ".installation/patches".
		int lastIndex = filePath.lastIndexOf("version.txt");
		String installRoot = null;
		if (lastIndex != -1) {
			installRoot = filePath.substring(0, lastIndex);
		}
		else {
			lastIndex = filePath.lastIndexOf("jboss-as/jar-versions.xml");
			if (lastIndex != -1) {
				installRoot = filePath.substring(0, lastIndex);
			}
		}
		if (installRoot == null) {
			m_logSink.log(262144L, "Could not determine JBoss root install path from " + filePath + ". Patch enumeration will not succeed.");
		}
		return installRoot;
	}

	/*
	 * 'ls -d1 *' on the .installation/patches directory below the install root lists the
	 * applied patches, one full path per line. Only the last path element of each line
	 * is kept; the results are joined with commas.
	 */
	protected String enumeratePatches(String installRootPath) {
		String patches = null;
		// The glob is left outside the quotes so the remote shell expands it.
		LineInputStream patchEnumOutput = runRemoteCommand("ls -d1 " + shellQuote(installRootPath + ".installation/patches") + "/*");
		if (patchEnumOutput != null) {
			StringBuilder pb = new StringBuilder();
			String line;
			try {
				while ((line = patchEnumOutput.readLine()) != null) {
					// Lines not containing the root, such as error text, are skipped.
					// "/opt/jboss/.installation/patches/p1" becomes "p1", and two patches give
					// "p1,p2". Null is returned when nothing matched.
					if (line.contains(installRootPath)) {
						// we only want the last entry, the immediate patch path and not all the steps leading up to it
						String[] absPath = line.split("/");
						String patchID = absPath[absPath.length - 1];
						
						// append to the buffer, add a comma if the buffer isn't empty (multiple patches applied)
						if (pb.length() == 0) {
							pb.append(patchID);
						} else {
							pb.append(",");
							pb.append(patchID);
						}
					}
				}
			} catch (IOException e) {
				// Patches read before the failure are still returned.
				m_logSink.log(131072L, "Could not enumerate patches: " + e.getLocalizedMessage());
			}
			if (pb.length() != 0) {
				patches = pb.toString();
			}
		}
		return patches;
	}

	/*
	 * Collects the MD5 hashes of commons-collections*.jar via 'md5sum' or, if that fails, 'md5'.
	 * 
	 * Expected output formats:
	 * md5sum: <hash>  <path>
	 * md5:    MD5 (<path>) = <hash>
	 */
	protected HashMap<String, String> enumerateFileHashes(String installRootPath) {
		String cmdMD5sum = "find " + shellQuote(installRootPath) + " -type f -name commons-collections*.jar -exec md5sum {} \\;";
		String cmdMD5 = "find " + shellQuote(installRootPath) + " -type f -name commons-collections*.jar -exec md5 {} \\;";
		Boolean md5SumCommandUsed = true;
		HashMap<String,String> fileHashes = null;

		// attempt md5sum first, then md5
		LineInputStream fileHashEnumOutput = runRemoteCommand(cmdMD5sum);
		// md5 is tried only when md5sum returned no output stream. The flag then selects the
		// matching line format.
		if (fileHashEnumOutput == null) {
			fileHashEnumOutput = runRemoteCommand(cmdMD5);
			md5SumCommandUsed = false;
		}
		if (fileHashEnumOutput != null) {
			try {
				fileHashes = new HashMap<String, String>();
				String line;
				StringBuilder sb = new StringBuilder();
				// The result is one key, "filehashes.md5", whose value looks like
				// "a.jar|MD5|<hash>,b.jar|MD5|<hash>". The key is stored even when no line
				// matched, with an empty value. It stays absent if reading fails.
				while ((line = fileHashEnumOutput.readLine()) != null) {
					if (line.contains(installRootPath)) {
						Matcher matches;
						if (md5SumCommandUsed) {
							matches = ms_fileHashPatternMD5Sum.matcher(line);
						} else {
							matches = ms_fileHashPatternMD5.matcher(line);
						}
						if (matches.find()) {
							// we only want the last entry of the the absolute path
							String[] path = matches.group("path").split("/");
	
							// append to the buffer, add a comma if the buffer isn't empty (multiple files found)
							if (sb.length() == 0) {
								sb.append(path[path.length - 1]);
								sb.append("|MD5|");
								sb.append(matches.group("hash"));
							}
							else {
								sb.append(",");
								sb.append(path[path.length - 1]);
								sb.append("|MD5|");
								sb.append(matches.group("hash"));
							}
						}
					}
				}
				fileHashes.put("filehashes.md5", sb.toString());
			} catch (IOException e) {
				m_logSink.log(131072L, "Could not enumerate file hashes: " + e.getLocalizedMessage());
			}
		}
		return fileHashes;
	}


	@Override
	protected String getSearchPath() {
		// A configured property overrides the search path. The superclass path is the default.
		return PropertyUtils.getString(ms_searchPath, super.getSearchPath(), m_logSink);
	}

	/**
	 * Stops at the first output line that yields a fingerprint. The fingerprint passed in is
	 * returned when none does.
	 */
	private SoftwareFingerprint execFingerprintCommand(String fingerprintCommand, SoftwareFingerprint jbossFingerprint, boolean versionFile)
			throws IOException {
		// exec fingerprint command on node
		LineInputStream fingerprintCommandOutput = runRemoteCommand(fingerprintCommand);

		if (fingerprintCommandOutput != null) {
			String line;
			while ((line = fingerprintCommandOutput.readLine()) != null) {

				if (versionFile) {
					jbossFingerprint = m_fingerprinter.fingerprintVersionFile(jbossFingerprint, line);
				} else {
					jbossFingerprint = m_fingerprinter.fingerprintJarVersion(jbossFingerprint, line);
				}
				if (jbossFingerprint != null) {
					break;
				}
			}
		}
		return jbossFingerprint;
	}

	private boolean ignoreFile(String filePath) {
		return filePath.contains(JBOSS_IGNORE_PATH);
	}

	// wraps a value in single quotes so the remote shell treats it as one literal word
	private static String shellQuote(String value) {
		// "a'b" becomes 'a'\''b': close the quote, add an escaped quote, and reopen.
		return "'" + value.replace("'", "'\\''") + "'";
	}

}
