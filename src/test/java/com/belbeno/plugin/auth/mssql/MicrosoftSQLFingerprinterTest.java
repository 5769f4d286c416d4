/*
 * Runs MicrosoftSQLFingerprinter against registries built from text sections and compares the
 * saved fingerprints. setup writes an instance key whose Version and PatchLevel hold the same
 * value. currentVersion writes the single CurrentVersion key, which the older-build cases rely on.
 */
package com.belbeno.plugin.auth.mssql;

import static org.junit.Assert.assertEquals;

import com.belbeno.example.TestTarget;
import com.belbeno.log.PrintStreamLogSink;
import com.belbeno.net.cifs.CifsRegistry;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MicrosoftSQLFingerprinterTest
{
	@Rule
	public TemporaryFolder m_temporary = new TemporaryFolder();

	private List<String> fingerprint(String... registry) throws Exception
	{
		TestTarget.Findings findings = new TestTarget.Findings();
		new MicrosoftSQLFingerprinter(new CifsRegistry(TestTarget.withRegistry(m_temporary, registry)), TestTarget.NODE, "registry",
			PrintStreamLogSink.systemOutSink(), findings).fingerprint();
		return findings.fingerprints;
	}

	private static String setup(String instance, String version)
	{
		// Version and PatchLevel get the same string, so a test cannot tell which of the two was
		// read.
		return "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Microsoft SQL Server\\" + instance + "\\Setup\\SQL_Engine_Core_Inst]\n\"Version\"=\"" + version
			+ "\"\n\"PatchLevel\"=\"" + version + "\"";
	}

	private static String currentVersion(String version)
	{
		return "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\MSSQLServer\\MSSQLServer\\CurrentVersion]\n\"CurrentVersion\"=\"" + version + "\"";
	}

	@Test
	public void minorVersionTellsProductAndServicePack() throws Exception
	{
		// Minor version 3 under 10 gives the 2008 product with SP3, 10.50 gives 2008 R2, and 13.0
		// gives 2016; the last two have an empty service pack. Saved order is the reverse of the
		// order the sections are given.
		List<String> saved = fingerprint(setup("MSSQL10.MSSQLSERVER", "10.3.5500.0"), setup("MSSQL10_50.MSSQLSERVER", "10.50.1600.1"), setup("MSSQL13.MSSQLSERVER", "13.0.1601.5"));
		assertEquals(3, saved.size());
		assertEquals("vendor=Microsoft, class=Database Server, family=SQL Server, product=SQL Server 2016, version=, certainty=1.0", saved.get(0));
		assertEquals("vendor=Microsoft, class=Database Server, family=SQL Server, product=SQL Server 2008 R2, version=, certainty=1.0", saved.get(1));
		assertEquals("vendor=Microsoft, class=Database Server, family=SQL Server, product=SQL Server 2008, version=SP3, certainty=1.0", saved.get(2));
	}

	@Test
	public void buildNumberGivesTheOldServicePacks() throws Exception
	{
		// Within one major version, the build number selects the service pack. For 8.00, build 194
		// gives none, 760 gives SP3 and 2039 gives SP4; for 7.00, 623 gives none, 842 gives SP2
		// and 1063 gives SP4.
		String[][] cases = { { "8.00.760", "SQL Server 2000, version=SP3," }, { "8.00.2039", "SQL Server 2000, version=SP4," },
			{ "8.00.194", "SQL Server 2000, version=," }, { "7.00.1063", "SQL Server, version=7.0 SP4," }, { "7.00.623", "SQL Server, version=7.0," },
			{ "7.00.842", "SQL Server, version=7.0 SP2," } };
		for (String[] sqlCase : cases)
			assertEquals(sqlCase[0], "product=" + sqlCase[1], fingerprint(currentVersion(sqlCase[0])).get(0).replaceAll(".*(product=.*?,)", "$1").replaceAll(" certainty.*", ""));
	}

	@Test
	public void malformedVersionsAreSkipped() throws Exception
	{
		// A two-part version and a non-numeric major part each yield no fingerprint, and no
		// exception escapes fingerprint().
		assertEquals(0, fingerprint(setup("MSSQL12.MSSQLSERVER", "12.2"), currentVersion("eight.0.760")).size());
	}
}
