/*
 * Feeds single lines to WebLogicAuthenticatedFingerprinter's line parsers and checks what each
 * returns. The fingerprinter is a field, so calls within one test share it. The BSU version rule
 * depends on the line seen before it.
 */
package com.belbeno.plugin.auth.weblogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WebLogicRulesTest
{
	private final WebLogicAuthenticatedFingerprinter m_fingerprinter = new WebLogicAuthenticatedFingerprinter();

	@Test
	public void registryVersionsOf10AreIgnored()
	{
		// A registry version starting with 10 gives null, while 12.2.1.3.0 is accepted under the
		// administration console product.
		assertNull(m_fingerprinter.registryVersionFingerprint(null, "<component name=\"WebLogic Server\" version=\"10.3.6.0\" InstallDir=\"/x\">"));
		assertEquals("vendor=Oracle, class=Middleware, family=WebLogic Server, product=WebLogic Administration Console, version=12.2.1.3.0, certainty=1.0",
			m_fingerprinter.registryVersionFingerprint(null, "<component name=\"WebLogic Server\" version=\"12.2.1.3.0\" InstallDir=\"/x\">").toString());
		// Only installed patches are appended. The removed patch leaves its builder empty, so the
		// joined text is just 1.
		assertEquals("1", m_fingerprinter.registryPatchEnumeration(new StringBuilder(), "<patch-id=\"1\" status=\"installed\"/>")
			.append(m_fingerprinter.registryPatchEnumeration(new StringBuilder(), "<patch-id=\"2\" status=\"removed\"/>")).toString());
	}

	@Test
	public void theBsuVersionNeedsTheProductNameOnTheLineBefore()
	{
		// Order matters: a version line alone gives null, and the product name line returns null
		// but sets the state that lets the next version line produce the fingerprint.
		assertNull(m_fingerprinter.bsuBasicVersionFingerprint(null, "    Product Version........... 10.3.6.0"));
		assertNull(m_fingerprinter.bsuBasicVersionFingerprint(null, "    Product Name.............. WebLogic Server"));
		assertEquals("vendor=Oracle, class=Middleware, family=WebLogic Server, product=WebLogic Administration Console, version=10.3.6.0, certainty=1.0",
			m_fingerprinter.bsuBasicVersionFingerprint(null, "    Product Version........... 10.3.6.0").toString());
		// Patch numbers are appended to the same builder, joined by a comma and a space, whatever
		// the dots and leading blanks of each line.
		assertEquals("12, 34", m_fingerprinter.bsuPatchEnumeration(m_fingerprinter.bsuPatchEnumeration(new StringBuilder(), "CR(s)..... 12"), "  CR(s).. 34").toString());
	}
}
