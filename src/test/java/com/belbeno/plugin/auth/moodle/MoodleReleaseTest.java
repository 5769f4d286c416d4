/*
 * Builds several install folders, each with an empty config.php and a version.php holding one
 * candidate line. It passes the config paths to MoodleUnixFingerprinter and checks that exactly
 * one version is saved.
 */
package com.belbeno.plugin.auth.moodle;

import static org.junit.Assert.assertEquals;

import com.belbeno.example.LocalShell;
import com.belbeno.example.TestTarget;
import com.belbeno.log.PrintStreamLogSink;
import com.belbeno.net.SessionEndpoint;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MoodleReleaseTest
{
	@Rule
	public TemporaryFolder m_temporary = new TemporaryFolder();

	private String config(String folder, String release) throws Exception
	{
		File dir = m_temporary.newFolder(folder);
		Files.writeString(new File(dir, "config.php").toPath(), "<?php\n");
		// version.php gets a PHP opening tag, a marker comment and then the single line under
		// test.
		Files.writeString(new File(dir, "version.php").toPath(), "<?php\n// MOODLE VERSION INFORMATION\n" + release + "\n");
		// The config.php path is what the fingerprinter receives. Its folder also holds the
		// version.php the version is read from.
		return dir.getPath() + "/config.php";
	}

	@Test
	public void onlyTheReleaseLineWithTwoBlanksAndANumberedVersion() throws Exception
	{
		// Folder a has one blank before the equals sign, and b has a version that is not numbered.
		// d sets version rather than release. Only c counts, and its build suffix is dropped,
		// giving 4.0.1.
		List<String> configs = new ArrayList<>(List.of(config("a", "$release = '3.9.1';"), config("b", "$release  = 'latest';"),
			config("c", "$release  = '4.0.1 (Build: 20211108)';"), config("d", "$version  = 2020061502;")));
		TestTarget.Findings findings = new TestTarget.Findings();
		new MoodleUnixFingerprinter(new LocalShell(), new SessionEndpoint(TestTarget.NODE, 22, 6), PrintStreamLogSink.systemOutSink(), findings, "ssh",
			Map.of("config.php", configs)).fingerprintAndAssert();
		assertEquals(List.of("vendor=Moodle, class=General, family=Moodle, product=Moodle, version=4.0.1, certainty=1.0"), findings.fingerprints);
	}
}
