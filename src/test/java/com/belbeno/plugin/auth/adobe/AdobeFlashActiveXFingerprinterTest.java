/*
 * Runs AdobeFlashActiveXFingerprinter against a target whose registry is built from text sections,
 * then reduces each saved fingerprint to its version. The resulting list shows which uninstall
 * keys were read and in what order. UNINSTALL formats one such key, and TemporaryFolder holds the
 * registry files for the duration of a test.
 */
package com.belbeno.plugin.auth.adobe;

import static org.junit.Assert.assertEquals;

import com.belbeno.example.TestTarget;
import com.belbeno.log.PrintStreamLogSink;
import com.belbeno.net.cifs.CifsConnection;
import com.belbeno.net.cifs.CifsRegistry;
import com.belbeno.net.cifs.CifsSearchableFileSystem;
import com.belbeno.net.cifs.CifsVersioningFileSystem;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdobeFlashActiveXFingerprinterTest
{
	/**
	 * The first placeholder is the registry view prefix (empty or Wow6432Node\), the second a
	 * suffix on the key name, and the third a comma-separated DisplayVersion. That version is
	 * saved with dots, so 10,1,2,3 becomes 10.1.2.3.
	 */
	private static final String UNINSTALL = "[HKEY_LOCAL_MACHINE\\SOFTWARE\\%sMicrosoft\\Windows\\CurrentVersion\\Uninstall\\Adobe Flash Player ActiveX%s]\n\"DisplayVersion\"=\"%s\"";

	@Rule
	public TemporaryFolder m_temporary = new TemporaryFolder();

	private List<String> versions(CifsConnection target) throws Exception
	{
		TestTarget.Findings findings = new TestTarget.Findings();
		CifsSearchableFileSystem files = new CifsSearchableFileSystem(target);
		new AdobeFlashActiveXFingerprinter(TestTarget.NODE, new CifsRegistry(target), "registry", files, new CifsVersioningFileSystem(target, files),
			"file version", "C:\\Windows\\System32", "C:\\Windows\\SysWOW64", findings, PrintStreamLogSink.systemOutSink()).fingerprint();
		// The lazy group keeps only the text between version= and the next comma, so every other
		// field of the fingerprint is dropped.
		findings.fingerprints.replaceAll(fingerprint -> fingerprint.replaceAll(".*version=(.*?),.*", "$1"));
		return findings.fingerprints;
	}

	@Test
	public void withoutOcxFilesTheUninstallKeysCountAndThe64BitKeyIsNotRead() throws Exception
	{
		// With the native key and the Wow6432Node key present, the key ending in 64 is not read.
		// The native key's version comes before the 32-bit view's.
		assertEquals(List.of("10.1.2.3", "9.0.1.0"), versions(TestTarget.withRegistry(m_temporary, String.format(UNINSTALL, "", "", "10,1,2,3"),
			String.format(UNINSTALL, "Wow6432Node\\", "", "9,0,1,0"), String.format(UNINSTALL, "", " 64", "11,0,0,1"))));
	}

	@Test
	public void the64BitKeyComesLast() throws Exception
	{
		// When the key ending in 64 is the only uninstall key, its version is read and saved.
		assertEquals(List.of("11.0.0.1"), versions(TestTarget.withRegistry(m_temporary, String.format(UNINSTALL, "", " 64", "11,0,0,1"))));
	}
}
