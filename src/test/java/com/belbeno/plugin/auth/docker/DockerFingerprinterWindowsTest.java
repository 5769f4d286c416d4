/*
 * Checks which display name and version passed to DockerFingerprinterWindows lead to a saved
 * fingerprint. The registry holds only an unrelated key, so the outcome depends on those two
 * arguments alone. One findings object is reused across calls, so its final size shows that
 * rejected calls saved nothing.
 */
package com.belbeno.plugin.auth.docker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belbeno.example.TestTarget;
import com.belbeno.log.PrintStreamLogSink;
import com.belbeno.net.cifs.CifsRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DockerFingerprinterWindowsTest
{
	@Rule
	public TemporaryFolder m_temporary = new TemporaryFolder();

	private boolean fingerprint(TestTarget.Findings findings, String displayName, String displayVersion) throws Exception
	{
		CifsRegistry registry = new CifsRegistry(TestTarget.withRegistry(m_temporary, "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Other]"));
		return new DockerFingerprinterWindows(TestTarget.NODE, findings, registry, "registry", PrintStreamLogSink.systemOutSink(), displayName, displayVersion).fingerprint();
	}

	@Test
	public void onlyANameStartingWithDockerToolboxUsesTheDisplayVersion() throws Exception
	{
		TestTarget.Findings findings = new TestTarget.Findings();
		// A tab between the two words is accepted, and the saved version is the display version
		// exactly as given.
		assertTrue(fingerprint(findings, "Docker\tToolbox 1.8", "1.8.0"));
		assertEquals(1, findings.fingerprints.size());
		assertTrue(findings.fingerprints.get(0).contains("product=Docker, version=1.8.0,"));
		// The name must start with the two words, the two words must be separated, and an empty
		// version is refused. Each of these returns false and saves nothing.
		assertFalse(fingerprint(findings, "My Docker Toolbox", "1.9.0"));
		assertFalse(fingerprint(findings, "DockerToolbox", "1.9.0"));
		assertFalse(fingerprint(findings, "Docker Toolbox", ""));
		assertEquals(1, findings.fingerprints.size());
	}
}
