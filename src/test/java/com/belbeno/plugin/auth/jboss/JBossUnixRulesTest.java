/*
 * Checks the line rules of JBossEAPAuthenticatedFingerprinter directly, then drives
 * JBossEAPAuthenticatedFingerprinterUnix through a LocalShell. That shell answers each given
 * command with the contents of a given file. The second test builds an install tree in a temporary
 * folder, so the install root, the file hashes and the patch result all come from that tree and
 * the canned answers.
 */
package com.belbeno.plugin.auth.jboss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belbeno.example.LocalShell;
import com.belbeno.example.TestTarget;
import com.belbeno.log.PrintStreamLogSink;
import com.belbeno.net.SessionEndpoint;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JBossUnixRulesTest
{
	@Rule
	public TemporaryFolder m_temporary = new TemporaryFolder();

	@Test
	public void versionAndJarPatterns()
	{
		JBossEAPAuthenticatedFingerprinter fingerprinter = new JBossEAPAuthenticatedFingerprinter();
		assertEquals("vendor=Red Hat, class=Middleware, family=JBoss, product=JBoss EAP, version=6.4.22, certainty=1.0",
			fingerprinter.fingerprintVersionFile(null, "Red Hat JBoss Enterprise Application Platform - Version 6.4.22.GA").toString());
		// Only the EAP version line is recognized; the application server line and the jar line
		// with this implTitle both give null.
		assertNull(fingerprinter.fingerprintVersionFile(null, "JBoss Application Server - Version 7.1.1"));
		assertNull(fingerprinter.fingerprintJarVersion(null, "<jar name=\"jboss-common-core.jar\" specVersion=\"2.2\" implTitle=\"JBoss [EAP] 5.1\"/>"));
	}

	@Test
	public void installRootHashesWithMd5WhenMd5sumGivesNothingAndNoPatches() throws Exception
	{
		File root = m_temporary.newFolder("jboss-as-5");
		File jar = new File(root, "lib/commons-collections-3.1.jar");
		jar.getParentFile().mkdirs();
		Files.writeString(jar.toPath(), "jar");
		// The trailing slash matters: the find commands below embed this exact string, and
		// findInstallRoot must return it unchanged for the commands to match.
		String installRoot = root.getPath() + "/";
		File none = m_temporary.newFile("none.txt");
		File md5 = m_temporary.newFile("md5.txt");
		Files.writeString(md5.toPath(), "MD5 (" + jar.getPath() + ") = 0123456789abcdef\n");
		// The md5sum command answers with an empty file, so hashes come from the md5 answer in its
		// MD5 (path) = hash form. They are stored as file name, MD5 and hash joined by bars.
		LocalShell bsd = new LocalShell()
			.answer("find '" + installRoot + "' -type f -name commons-collections*.jar -exec md5sum {} \\;", none)
			.answer("find '" + installRoot + "' -type f -name commons-collections*.jar -exec md5 {} \\;", md5);
		// This file is never created; the expected install root is still the folder above
		// jboss-as.
		String jarVersions = root.getPath() + "/jboss-as/jar-versions.xml";
		JBossEAPAuthenticatedFingerprinterUnix unix = new JBossEAPAuthenticatedFingerprinterUnix(bsd, new SessionEndpoint(TestTarget.NODE, 22, 6),
			PrintStreamLogSink.systemOutSink(), new TestTarget.Findings(), "ssh", null);
		assertEquals(installRoot, unix.findInstallRoot(jarVersions));
		assertEquals(Map.of("filehashes.md5", "commons-collections-3.1.jar|MD5|0123456789abcdef"), unix.enumerateFileHashes(installRoot));
		// With no patches found, enumeratePatches returns null rather than an empty map.
		assertNull(unix.enumeratePatches(installRoot));
	}
}
