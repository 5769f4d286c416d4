/*
 * Tests FingerprintCPEMatcher.matches, which checks whether a system fingerprint fits an
 * operating-system CPE name of the form cpe:/o:vendor:product:version:update. It is checked both
 * through the cpe scan job and by direct calls. Vendors and products are mapped before comparing,
 * product and version are compared as prefixes, and R2 products and the update field have their
 * own rules.
 */
package com.belbeno.plugin.cpe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belbeno.example.ScanOutput;
import com.belbeno.fingerprint.Version;
import com.belbeno.fingerprint.system.IArchitectureConstants;
import com.belbeno.fingerprint.system.SystemFingerprint;

import org.junit.Test;

public class FingerprintCPEMatcherTest
{
	private static SystemFingerprint system(String vendor, String product, String version)
	{
		// Builds a fingerprint with certainty 1.0, the Operating System family, the product name
		// used twice and an unknown architecture. A null version gives a fingerprint with no
		// Version.
		return new SystemFingerprint(1.0, vendor, product, "Operating System", product, IArchitectureConstants.UNKNOWN,
			version == null ? null : new Version(version));
	}

	@Test
	public void scanCpeJob() throws Exception
	{
		// The job takes vendor, product, version and CPE as its arguments, and prints true or
		// false with a line end, which trim removes.
		assertEquals("true", ScanOutput.run("cpe", "Microsoft", "Windows 7 Professional Edition", "6.1.7601", "cpe:/o:microsoft:windows_7:6.1").trim());
		assertEquals("false", ScanOutput.run("cpe", "Microsoft", "Windows 7 Professional Edition", "6.1.7601", "cpe:/o:redhat:windows_7").trim());
	}

	@Test
	public void vendorAndProductMaps()
	{
		// "Red Hat" is mapped to redhat, but the vendor field is compared with case, so "RedHat"
		// does not match.
		assertTrue(FingerprintCPEMatcher.matches(system("Red Hat", "Enterprise Linux ES", "5"), "cpe:/o:redhat:enterprise_linux"));
		assertFalse(FingerprintCPEMatcher.matches(system("Red Hat", "Enterprise Linux ES", "5"), "cpe:/o:RedHat:enterprise_linux"));
		// Debian with this product and Windows 8 are both expected not to match their CPE names.
		assertFalse(FingerprintCPEMatcher.matches(system("Debian", "Enterprise Linux", "5"), "cpe:/o:debian:enterprise_linux"));
		assertFalse(FingerprintCPEMatcher.matches(system("Microsoft", "Windows 8", "6.2"), "cpe:/o:microsoft:windows_8"));
		// the product test is a prefix test
		assertTrue(FingerprintCPEMatcher.matches(system("Microsoft", "Windows Server 2003 R2", "5.2"), "cpe:/o:microsoft:windows"));
		assertFalse(FingerprintCPEMatcher.matches(system("Microsoft", "Windows XP", "5.1"), "cpe:/o:microsoft:windows_vista"));
		// A null fingerprint gives false rather than an exception.
		assertFalse(FingerprintCPEMatcher.matches(null, "cpe:/o:microsoft:windows_xp"));
	}

	@Test
	public void r2ProductsMatchOnlyTheR2Version()
	{
		// For an R2 product, the version field must be R2: the numeric 6.1 fails. A product
		// without R2 fails against r2.
		assertTrue(FingerprintCPEMatcher.matches(system("Microsoft", "Windows Server 2008 R2, Enterprise Edition", "6.1.7601"), "cpe:/o:microsoft:windows_server_2008:R2"));
		assertFalse(FingerprintCPEMatcher.matches(system("Microsoft", "Windows Server 2008 R2, Enterprise Edition", "6.1.7601"), "cpe:/o:microsoft:windows_server_2008:6.1"));
		assertFalse(FingerprintCPEMatcher.matches(system("Microsoft", "Windows Server 2008 Enterprise Edition", "6.0.6002"), "cpe:/o:microsoft:windows_server_2008:r2"));
	}

	@Test
	public void versionIsACaseInsensitivePrefix()
	{
		// The CPE version matches as a case-insensitive prefix of the fingerprint version: "6"
		// fits 6.1.7601 and "12.2se" fits 12.2SE, but 6.2 does not fit.
		assertTrue(FingerprintCPEMatcher.matches(system("Microsoft", "Windows 7", "6.1.7601"), "cpe:/o:microsoft:windows_7:6"));
		assertTrue(FingerprintCPEMatcher.matches(system("Cisco", "IOS", "12.2SE"), "cpe:/o:cisco:ios:12.2se"));
		assertFalse(FingerprintCPEMatcher.matches(system("Microsoft", "Windows 7", "6.1.7601"), "cpe:/o:microsoft:windows_7:6.2"));
		// With no fingerprint version, a CPE that names a version cannot match.
		assertFalse(FingerprintCPEMatcher.matches(system("Microsoft", "Windows 7", null), "cpe:/o:microsoft:windows_7:6.1"));
	}

	@Test
	public void updateFieldOnlyCountsWithoutAVersion()
	{
		// With the version field empty, the update x64 is checked against the fingerprint version
		// "x64 6.0". Once a version is given, as with 6.0 below, the update is not checked.
		assertTrue(FingerprintCPEMatcher.matches(system("Microsoft", "Windows Server 2008", "x64 6.0"), "cpe:/o:microsoft:windows_server_2008::x64"));
		assertFalse(FingerprintCPEMatcher.matches(system("Microsoft", "Windows Server 2008", "6.0.6002"), "cpe:/o:microsoft:windows_server_2008::x64"));
		assertTrue(FingerprintCPEMatcher.matches(system("Microsoft", "Windows Server 2008", "6.0.6002"), "cpe:/o:microsoft:windows_server_2008:6.0:x64"));
	}

	@Test
	public void onlyOperatingSystemCpeIds()
	{
		// Only a lower-case "cpe:/o:" prefix is accepted. An application part, an upper-case
		// prefix or no prefix all give false.
		assertFalse(FingerprintCPEMatcher.matches(system("Microsoft", "Windows 7", "6.1"), "cpe:/a:microsoft:windows_7"));
		assertFalse(FingerprintCPEMatcher.matches(system("Microsoft", "Windows 7", "6.1"), "CPE:/o:microsoft:windows_7"));
		assertFalse(FingerprintCPEMatcher.matches(system("Microsoft", "Windows 7", "6.1"), "microsoft:windows_7"));
	}
}
