/*
 * Tests WMIKnownBadFiles, which turns raw WMI version strings into dotted versions and flags
 * known-bad files. Version normalization has general rules plus per-file rules keyed on the path.
 * getInstance reads regex patterns from an XML file and, once the file's modified time changes,
 * returns a reloaded set.
 */
package com.belbeno.plugin.auth.wmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belbeno.io.UndefinedFileVersionException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WMIKnownBadFilesTest
{
	@Rule
	public TemporaryFolder m_temporary = new TemporaryFolder();

	private static String normalize(String version, String file) throws UndefinedFileVersionException
	{
		// The file path selects per-file rules, so the same version string can normalize
		// differently for different files.
		return WMIKnownBadFiles.normalizeFileVersionString(version, file);
	}

	@Test
	public void versionRules() throws Exception
	{
		assertEquals("6.0.2900.2180", normalize("6,0,2900,2180", "c:\\windows\\a.dll"));
		// Text after the first blank is dropped, and commas become dots (see the line above).
		assertEquals("6.0.2900.2180", normalize("6.0.2900.2180 (xpsp_sp2_rtm.040803-2158)", "c:\\windows\\a.dll"));
		assertEquals("5.1.0.2600", normalize("5.01.2600", "c:\\windows\\a.dll"));
		assertEquals("2.0.3.0", normalize("2.0.3", "c:\\windows\\a.dll"));
		assertEquals("4.7.0.3001", normalize("4.7.3001", "c:\\program files\\messenger\\msmsgs.exe"));
		// An eight-digit value is split into two-digit parts, and the year 99 becomes 1999. The
		// ten-digit form below keeps its zero-padded parts.
		assertEquals("1999.5.1.2", normalize("99050102", "c:\\windows\\a.dll"));
		assertEquals("2008.01.02.0", normalize("2008010200", "c:\\windows\\a.dll"));
		// These cases depend on the file: vbe6.dll splits 8169 into 81.69, iedkcs32.dll turns
		// major 5 into 15, mfc40u.dll inserts a zero, and mfc42.dll turns 50 into 5.
		assertEquals("6.0.81.69", normalize("6.0.8169", "c:\\program files\\vba\\vbe6.dll"));
		assertEquals("15.0.2919.6307", normalize("5.0.2919.6307", "c:\\windows\\system32\\iedkcs32.dll"));
		assertEquals("4.1.0.6140", normalize("4.1.6140", "c:\\windows\\system32\\mfc40u.dll"));
		assertEquals("6.5.8665.0", normalize("6.50.8665.0", "c:\\windows\\system32\\mfc42.dll"));
		assertEquals("1.0.0.0", normalize("1.00", "c:\\windows\\a.dll"));
		// A version with more than four parts is kept as it is.
		assertEquals("1.2.3.4.5", normalize("1.2.3.4.5", "c:\\windows\\a.dll"));
	}

	@Test(expected = UndefinedFileVersionException.class)
	public void anEmptyVersionIsUndefined() throws Exception
	{
		// The text before the first blank is empty, so there is no version and
		// UndefinedFileVersionException is expected.
		normalize(" SP2", "c:\\windows\\a.dll");
	}

	@Test
	public void badFilesUnderProgramFilesOrWindowsOnlyAndReloadedWhenTheFileChanges() throws Exception
	{
		File patterns = m_temporary.newFile("bad.xml");
		// The Java escapes give the XML the regex system32\\mshtml\.dll, which matches a literal
		// backslash and a literal dot.
		Files.write(patterns.toPath(), "<WMIKnownBadFiles><badfile pattern=\"system32\\\\mshtml\\.dll\"/></WMIKnownBadFiles>".getBytes(StandardCharsets.UTF_8));
		WMIKnownBadFiles bad = WMIKnownBadFiles.getInstance(patterns);
		assertTrue(bad.isBadFile("C:\\Windows\\System32\\mshtml.dll"));
		// Matching ignores case, and the doubled backslashes under D:\WINNT are still expected to
		// match.
		assertTrue(bad.isBadFile("D:\\WINNT\\\\system32\\\\MSHTML.DLL"));
		// A path outside the Windows or Program Files folders is not flagged, even when the
		// pattern matches.
		assertFalse(bad.isBadFile("C:\\Users\\system32\\mshtml.dll"));
		// The trailing .bak stops the match, so the pattern has to reach the end of the path.
		assertFalse(bad.isBadFile("C:\\Windows\\System32\\mshtml.dll.bak"));

		Files.write(patterns.toPath(), "<WMIKnownBadFiles><badfile pattern=\"office14\\\\outlook\\.exe\"/></WMIKnownBadFiles>".getBytes(StandardCharsets.UTF_8));
		// The modified time is moved two seconds on so getInstance sees the file as changed and
		// reloads it.
		patterns.setLastModified(patterns.lastModified() + 2000);
		WMIKnownBadFiles reloaded = WMIKnownBadFiles.getInstance(patterns);
		assertTrue(reloaded.isBadFile("C:\\Program Files (x86)\\Office14\\OUTLOOK.EXE"));
		// After the reload, only the new pattern applies; the old mshtml.dll pattern is gone.
		assertFalse(reloaded.isBadFile("C:\\Windows\\System32\\mshtml.dll"));
	}
}
