/*
 * Fingerprints a Moodle install, located through its config.php, by reading the version.php beside
 * it over a remote shell. performFingerprint runs one grep pipeline and feeds its output lines to
 * matchLine until one yields a version, closing the stream in finally. A failed command, missing
 * output or read error leaves the fingerprint null.
 */
package com.belbeno.plugin.auth.moodle;

import com.belbeno.collector.framework.IDataCollector;
import com.belbeno.fingerprint.Version;
import com.belbeno.fingerprint.software.SoftwareFingerprint;
import com.belbeno.io.IOTools;
import com.belbeno.io.LineInputStream;
import com.belbeno.log.ILogSink;
import com.belbeno.net.IRemoteExecutionResult;
import com.belbeno.net.IRemoteExecutionService;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.plugin.auth.AuthenticatedUnixFileBasedFingerprinter;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MoodleUnixFingerprinter extends AuthenticatedUnixFileBasedFingerprinter {

	private static final String FILE_NAME = "config.php";
	final static String CMD_PREFIX = "grep 'MOODLE VERSION INFORMATION' ";
	/**
	 * Because of &&, the $release grep runs only if the marker grep succeeds. The single quotes
	 * stop the shell from expanding $release.
	 */
	final static String CMD_POSTFIX = "&& grep '$release' ";
	private static final int VERSION_GROUP = 1;

	public MoodleUnixFingerprinter(IRemoteExecutionService remoteService, ISessionEndpoint ep, ILogSink logSink,
			IDataCollector dataCollector, String source, Map<String, List<String>> pathMap) {
		super(remoteService, ep, logSink, dataCollector, source, pathMap);
		m_expectedFiles.add(FILE_NAME);
	}

	@Override
	protected SoftwareFingerprint performFingerprint(String filePath) {
		SoftwareFingerprint swfp = null;
		String file = getVersionFilePath(filePath);
		String quotedFile = shellQuote(file);
		// For /srv/moodle/config.php this runs: grep 'MOODLE VERSION INFORMATION'
		// '/srv/moodle/version.php'&& grep '$release' '/srv/moodle/version.php'.
		LineInputStream is = executeCommand(CMD_PREFIX + quotedFile + CMD_POSTFIX + quotedFile);
		if (is != null) {
			try {
				String line;
				while ((line = is.readLine()) != null && swfp == null) {
					swfp = matchLine(line);
				}
			} catch (IOException e) {
				String msg = "Error when getting the content from " + file + ": ";
				m_logSink.log(131072L, msg + e.getLocalizedMessage());
				m_logSink.log(1048576L, null, msg, e);
			} finally {
				IOTools.closeStream(is);
			}
		}
		return swfp;
	}

	private LineInputStream executeCommand(String cmd) {
		LineInputStream in = null;
		try {
			IRemoteExecutionResult result = m_remoteService.executeCommand(cmd, getRemoteExecCmdTimeoutMs());
			// A failed command or one without standard output yields null, which
			// performFingerprint treats as no version.
			if (result.isSuccessful() && result.hasStdOutput()) {
				in = new LineInputStream(result.getStdOutput());
			}
		} catch (IOException e) {
			m_logSink.log(1048576L, null, "Exception when executing " +
					cmd, e);
		}
		return in;
	}

	private String getVersionFilePath(String configPath) {
		// remove the FILE_NAME
		int lastSlash = configPath.lastIndexOf("/");
		return configPath.substring(0, lastSlash) + "/version.php";
	}

	private SoftwareFingerprint matchLine(String line) {
		Matcher match = VERSION_PATTERN.matcher(line);
		if (!match.find()) {
			return null;
		}
		return new SoftwareFingerprint(1.0, "Moodle", "General", "Moodle",
				"Moodle", new Version(match.group(VERSION_GROUP)));
	}

	// wraps a value in single quotes so the remote shell treats it as one literal word
	private static String shellQuote(String value) {
		// An embedded quote is closed, escaped and reopened, so a'b becomes 'a'\''b'.
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * The ^ anchor requires an unindented line, followed by exactly two whitespace characters
	 * before '=', as in $release  = '3.9.2'; which yields 3.9.2.
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile("^\\$release\\s\\s=\\s\\'" +
			"(\\d+\\.[\\d+\\.]+)");

}
