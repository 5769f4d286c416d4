/*
 * Runs each Unix plug-in directly against LocalShell on the sample files under
 * src/test/resources/unix, collecting into a fresh Findings per test. saved turns the recorded
 * fingerprints into a sorted set of "product version" strings, while properties and patches are
 * checked from the Findings lists. Some tests build their own scripts or canned answers in a
 * temporary folder to steer what the plug-in sees.
 */
package com.belbeno.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbeno.log.ILogSink;
import com.belbeno.log.PrintStreamLogSink;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.net.SessionEndpoint;
import com.belbeno.plugin.auth.apple.AppleMacOSXSecurityUpdateFingerprinter;
import com.belbeno.plugin.auth.hp.HPUXSoftwareFingerprinter;
import com.belbeno.plugin.auth.jboss.JBossEAPAuthenticatedFingerprinterUnix;
import com.belbeno.plugin.auth.moodle.MoodleUnixFingerprinter;
import com.belbeno.plugin.auth.weblogic.WebLogicAuthenticatedFingerprinterUnix;
import com.belbeno.plugin.ibmsoftware.IBMSoftwareEnumeration;
import com.belbeno.plugin.vmware.VMwarePlayerFingerprinter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Unix jobs, each plug-in handed the tests' own shell on the sample files of src/test/resources/unix. */
public class UnixJobsTest
{
	private static final ILogSink LOG = PrintStreamLogSink.systemOutSink();
	private static final ISessionEndpoint ENDPOINT = new SessionEndpoint(TestTarget.NODE, 22, 6);
	/**
	 * Scripts in the sample bin folder come first on this shell's PATH, shadowing system commands
	 * of the same name.
	 */
	private static final LocalShell SHELL = new LocalShell(new File(LocalShell.UNIX, "bin"));

	@Rule
	public TemporaryFolder m_temporary = new TemporaryFolder();

	/**
	 * JUnit makes a new test instance per test method, so each test sees only its own findings.
	 */
	private final TestTarget.Findings m_findings = new TestTarget.Findings();

	@BeforeClass
	public static void searchTheSampleFiles()
	{
		// Set once before any test, pointing the search path at the sample opt folder.
		System.setProperty("com.belbeno.nexpose.plugin.unixfilebasedfingerprinter.searchpath", new File(LocalShell.UNIX, "opt").getPath());
	}

	/** "product version" of each fingerprint saved, sorted. */
	private Set<String> saved()
	{
		Set<String> saved = new TreeSet<>();
		// Strings the pattern does not fit stay whole; the set sorts entries and drops duplicates.
		m_findings.fingerprints.forEach(fingerprint -> saved.add(fingerprint.replaceAll(".*product=(.*?), version=(.*?),.*", "$1 $2")));
		return saved;
	}

	@Test
	public void jboss()
	{
		assertTrue(new JBossEAPAuthenticatedFingerprinterUnix(SHELL, ENDPOINT, LOG, m_findings, "ssh", null).fingerprintAndAssert());
		assertEquals(Set.of("JBoss AS 4.2.3.GA", "JBoss EAP 5.1.2", "JBoss EAP 7.1.0"), saved());
		// Expects the patches in one comma-separated property value.
		assertTrue(m_findings.properties.contains("patches=base-20181025-1200,jboss-eap-7.1.4.CP"));
		assertTrue(m_findings.properties.stream().anyMatch(property -> property.startsWith("filehashes.md5=") && property.contains("commons-collections-3.2.1.jar|MD5|")
			&& property.contains("commons-collections-3.2.2.redhat-2.jar|MD5|")));
	}

	@Test
	public void weblogic()
	{
		assertTrue(new WebLogicAuthenticatedFingerprinterUnix(SHELL, ENDPOINT, LOG, m_findings, "ssh", null).fingerprintAndAssert());
		assertEquals(Set.of("WebLogic Administration Console 10.3.6.0.170117", "WebLogic Administration Console 12.1.3.0.0"), saved());
		assertEquals(Set.of("patches=21370953, 25388747", "patches=24667634, 25388747"), new TreeSet<>(m_findings.properties));
	}

	@Test
	public void moodle()
	{
		assertTrue(new MoodleUnixFingerprinter(SHELL, ENDPOINT, LOG, m_findings, "ssh", null).fingerprintAndAssert());
		assertEquals(Set.of("Moodle 3.8.5", "Moodle 3.9.2+"), saved());
	}

	@Test
	public void hpuxPackagesAndAppliedPatches() throws Exception
	{
		new HPUXSoftwareFingerprinter(SHELL, m_findings, ENDPOINT, LOG).fingerprint("ssh");
		assertEquals(Set.of("OpenSSL.openssl A.00.09.08q.002", "Sudo.sudo 1.8.3p1"), saved());
		// Compared as a list, so the order in which patches were saved is checked too.
		assertEquals(List.of("PHCO_41249.CORE-KRN Kernel cumulative patch", "PHNE_42000.NET-RUN ARPA Transport patch"), m_findings.patches);
		// swlist failing: nothing saved, and its result closed all the same
		File bin = m_temporary.newFolder("bin");
		File swlist = new File(bin, "swlist");
		Files.writeString(swlist.toPath(), "#!/bin/sh\necho '  Sudo.sudo  1.8.3p1  Sudo'\nexit 1\n");
		swlist.setExecutable(true);
		LocalShell failing = new LocalShell(bin);
		new HPUXSoftwareFingerprinter(failing, new TestTarget.Findings(), ENDPOINT, LOG).fingerprint("ssh");
		// Zero open results shows that the result of the failing command was closed.
		assertEquals(0, failing.openResults());
	}

	@Test
	public void imclInEveryLocation()
	{
		ArrayList<String> dirs = new ArrayList<>(List.of(new File(LocalShell.UNIX, "opt/IBM/InstallationManager/eclipse/tools").getPath(), "/nonexistent"));
		new IBMSoftwareEnumeration(SHELL, dirs, m_findings, ENDPOINT, "ssh", LOG).enumerateSoftware();
		assertEquals(Set.of("IBM HTTP Server for WebSphere Application Server 8.5.5.11", "IBM Installation Manager 1.8.9",
			"IBM WebSphere Application Server Network Deployment 8.5.5.11"), saved());
	}

	@Test
	public void vmwareVersionsFromTheConfigOfEtcDir() throws Exception
	{
		File bin = m_temporary.newFolder("bin");
		File etc = m_temporary.newFolder("etc", "vmware");
		for (String script : new String[] { "vmplayer", "vmware" })
		{
			File file = new File(bin, script);
			// Each script only sets ETCDIR to the temporary etc folder that the sample config is
			// copied into.
			Files.writeString(file.toPath(), "#!/bin/sh\nETCDIR=" + etc.getPath() + "\n");
			file.setExecutable(true);
		}
		Files.copy(new File(LocalShell.UNIX, "etc/vmware/config").toPath(), new File(etc, "config").toPath());
		assertEquals("[vendor=VMware, class=Virtualization, family=Workstation, product=Player, version=15.5.1, certainty=1.0, "
			+ "vendor=VMware, class=Virtualization, family=Workstation, product=Workstation, version=15.5.2, certainty=1.0]",
			VMwarePlayerFingerprinter.getFingerprints(new LocalShell(bin), LOG).toString());
	}

	@Test
	public void macSecurityUpdatesAfterTheLastOsInstall()
	{
		// Built with no folders, so PATH is left as inherited; system_profiler's output comes from
		// the sample XML by exact command match.
		LocalShell mac = new LocalShell().answer("/usr/sbin/system_profiler -xml SPInstallHistoryDataType", new File(LocalShell.UNIX, "system_profiler.xml"));
		new AppleMacOSXSecurityUpdateFingerprinter(TestTarget.NODE, mac, m_findings, LOG, "ssh").assertMacOSSecurityUpdates();
		// The patch description is expected to be null, so each entry ends in "null".
		assertEquals(List.of("Security Update 2018-002 null", "Security Update 2018-003 null"), m_findings.patches);
	}
}
