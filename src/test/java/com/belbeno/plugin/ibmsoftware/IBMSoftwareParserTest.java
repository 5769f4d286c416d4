/*
 * Checks that IBMSoftwareParser.parseIBMFeatureString turns a four-field colon-separated line into
 * name-version text, and that a three-field line, a version with a text suffix and a five-field
 * line each throw IllegalArgumentException.
 */
package com.belbeno.plugin.ibmsoftware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class IBMSoftwareParserTest
{
	@Test
	public void fourFieldsAndANumericVersion()
	{
		assertEquals("IBM HTTP Server-8.5.5_11", IBMSoftwareParser.parseIBMFeatureString("/opt/IBM/HTTPServer : com.ibm.IHS : IBM HTTP Server : 8.5.5_11").toString());
		for (String bad : new String[] { "/opt/IBM : com.ibm.IHS : 8.5.5.11", "/opt/IBM : com.ibm.IHS : IBM HTTP Server : 8.5.5.11-beta", "a : b : c : d : 1.0" })
		{
			try
			{
				IBMSoftwareParser.parseIBMFeatureString(bad);
				// Reached only when no exception was thrown, and the bad input becomes the failure
				// message, so the report shows which case was accepted.
				fail(bad);
			}
			catch (IllegalArgumentException expected)
			{
			}
		}
	}
}
