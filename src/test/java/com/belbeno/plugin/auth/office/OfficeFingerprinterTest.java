/*
 * Checks how OfficeFingerprinter and SharePointRegistryFingerprinter map version strings to
 * product and family names. The last test runs the full pass over uninstall keys built by
 * uninstall(). All calls share one stdout log sink.
 */
package com.belbeno.plugin.auth.office;

import static org.junit.Assert.assertEquals;

import com.belbeno.example.TestTarget;
import com.belbeno.log.ILogSink;
import com.belbeno.log.PrintStreamLogSink;
import com.belbeno.net.cifs.CifsRegistry;
import com.belbeno.plugin.auth.sharepoint.SharePointRegistryFingerprinter;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OfficeFingerprinterTest
{
	private static final ILogSink LOG = PrintStreamLogSink.systemOutSink();

	@Rule
	public TemporaryFolder m_temporary = new TemporaryFolder();

	private static String uninstall(String key, String name, String version)
	{
		return "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + key + "]\n\"DisplayName\"=\"" + name
			+ "\"\n\"DisplayVersion\"=\"" + version + "\"";
	}

	@Test
	public void officeProductAndFamilyFromTheVersion()
	{
		OfficeFingerprinter office = new OfficeFingerprinter();
		// The major version picks the name: 9 gives Office 2000, 10 gives Office XP and 12 gives
		// Office 2007. Majors with no mapping, such as 13 and 90, fall back to plain Office.
		assertEquals("Office 2000", office.getProductFromVersion("9.0.2720", LOG));
		assertEquals("Office XP", OfficeFingerprinter.getOfficeFamily("10.0.6626", LOG));
		assertEquals("Office 2007", office.getFamily("12.0.4518", LOG));
		assertEquals("Office", office.getProductFromVersion("13.0.1000", LOG));
		assertEquals("Office", office.getProductFromVersion("90.0", LOG));
	}

	@Test
	public void sharePointProductAndFamilyFromTheVersion()
	{
		// SharePoint products are also chosen by major version. Its family comes from the product
		// name, falling back to Office when the name is not mapped.
		assertEquals("SharePoint 2013", SharePointRegistryFingerprinter.getSharepointProduct("15.0.4420", LOG));
		assertEquals("Windows SharePoint Services 3.0", SharePointRegistryFingerprinter.getSharepointFoundationProduct("12.0.4518", LOG));
		assertEquals("SharePoint Foundation", SharePointRegistryFingerprinter.getSharepointFoundationProduct("16.0.4351", LOG));
		assertEquals("Office 2003", SharePointRegistryFingerprinter.getFamily("Windows SharePoint Services 2.0"));
		assertEquals("Office", SharePointRegistryFingerprinter.getFamily("SharePoint 2016"));
	}

	@Test
	public void theNumericallyNewestMatchingEntryWins() throws Exception
	{
		TestTarget.Findings findings = new TestTarget.Findings();
		// A and B differ in the third part: 10000 beats 4763 numerically, though as text it would
		// sort first. B and C are identical and yield one fingerprint. D has the word excluded by
		// the last argument, and E does not match the name pattern.
		CifsRegistry registry = new CifsRegistry(TestTarget.withRegistry(m_temporary,
			uninstall("A", "Microsoft Office Standard 2010", "14.0.4763.1000"),
			uninstall("B", "Microsoft Office Standard 2010", "14.0.10000.1000"),
			uninstall("C", "Microsoft Office Standard 2010", "14.0.10000.1000"),
			uninstall("D", "Microsoft Office Proofing 2013", "15.0.4420.1017"),
			uninstall("E", "Microsoft Visio 2016", "16.0.4266.1001")));
		// The last two arguments are the name pattern entries must match and the word that
		// excludes an entry.
		new OfficeFingerprinter().fingerprintAndAssert(findings, registry, LOG, TestTarget.NODE, "registry", "^Microsoft Office", "Proofing");
		assertEquals(List.of("vendor=Microsoft, class=Productivity, family=Office 2010, product=Office 2010, version=14.0.10000.1000, certainty=1.0"), findings.fingerprints);
	}
}
