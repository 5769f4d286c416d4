/*
 * Looks up Windows file versions over WMI, rejecting files that match known-bad path patterns and
 * normalizing raw version strings through WMIKnownBadFiles. The constructor obtains the shared
 * pattern set from an XML file. validateFile and normalizeFileVersionString override protected
 * members of the base service. main is a command-line harness: it opens a WMI session, runs one
 * version lookup for a path, prints the result and closes the session.
 */
package com.belbeno.plugin.auth.wmi;

import com.belbeno.io.IFile;
import com.belbeno.io.UndefinedFileVersionException;
import com.belbeno.io.WindowsFile;
import com.belbeno.log.ILogSink;
import com.belbeno.log.PrintStreamLogSink;
import com.belbeno.net.wmi.IWMIQueryLanguageService;
import com.belbeno.net.wmi.WMIFileVersionService;
import com.belbeno.net.wmi.WMIQueryLanguageService;
import com.belbeno.net.wmi.WMISession;
import com.belbeno.net.wmi.exception.WMIException;
import com.belbeno.util.StringUtils;

import java.io.File;
import java.io.IOException;

public class NeXposeWMIFileVersionService extends WMIFileVersionService {
	/**
	 * Shared instance from WMIKnownBadFiles.getInstance; other services given the same file reuse
	 * it.
	 */
	private final WMIKnownBadFiles m_wkbf;
	
	public NeXposeWMIFileVersionService(IWMIQueryLanguageService queryLanguageService, File regexFile, ILogSink logSink) throws WMIException {
		super(queryLanguageService);
		// Patterns are parsed again only when the file's length or last-modified time differs from
		// the cached values. An unreadable or malformed file is logged and yields no patterns, so
		// no file is rejected.
		m_wkbf = WMIKnownBadFiles.getInstance(regexFile, logSink);
	}

	protected void validateFile(IFile file) throws IOException {
		// isBadFile drops the first three characters of the lowercased path, and only paths under
		// Program Files, Program Files (x86), Windows or WINNT are tested. For example,
		// "C:\Windows\System32\x.dll" becomes "system32\x.dll", and a pattern must match that
		// whole string.
		if (m_wkbf.isBadFile(file.getFullName()))
			throw new WMIKnownBadVersionException(file.getFullName());
	}
	
	protected String normalizeFileVersionString(String originalVersion, String fileName) throws UndefinedFileVersionException {
		return WMIKnownBadFiles.normalizeFileVersionString(originalVersion, fileName);
	}
	
	public static void main(String[] args) {
		// Five arguments use the default pattern file; a sixth names it explicitly.
		if (args.length != 5 && args.length != 6) {
			System.out.println("Please provide <address> <domain> <username> <password> < file path> [<path to wmi-known-bad-files>]");
			System.exit(1);
		}
		final String address = args[0];
		final String domain = args[1];
		final String username = args[2];
		final String password = args[3];
		final String path = args[4];
		String wmiBadFiles;
		if (args.length == 5) { 
			// Relative path, so it resolves against the working directory.
			String[] wmiBadFilesPathArray = new String[] { "nexpose", "private", "plugins", "jess", "com", "rapid7", "nexpose", "plugin", "wmi", "wmi-known-bad-files" };
			wmiBadFiles = StringUtils.join(wmiBadFilesPathArray, File.separator);
		} else {
			wmiBadFiles = args[5];
		}

		System.out.println("Address : " + address);
		System.out.println("Domain  : " + domain);
		System.out.println("Username: " + username);
		System.out.println("Password: ********");
		System.out.println("Path    : " + path);
		System.out.println("wmiBadFiles : " + wmiBadFiles);
	
		try {
			WMISession session = new WMISession(address, domain, username, password);

			IWMIQueryLanguageService queryLanguageService = new WMIQueryLanguageService(session);
			try {
				WMIFileVersionService wmiFileVersion = new NeXposeWMIFileVersionService(queryLanguageService, new File(wmiBadFiles), PrintStreamLogSink.systemOutSink());
				WindowsFile windowsFile = new WindowsFile(path);

				System.out.println("Version : " + wmiFileVersion.getFileVersion(windowsFile));
			} catch (Throwable throwable) {
				throwable.printStackTrace();
			} finally {
				// Closes the session whether or not the lookup threw; a failure constructing the
				// session goes to the outer catch instead.
				session.close();
			}
		} catch (WMIException exception) {
			exception.printStackTrace();
		}
	}
}
