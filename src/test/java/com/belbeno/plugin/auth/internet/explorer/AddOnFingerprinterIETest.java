/*
 * Runs AddOnFingerprinterIE once against the shared test target and compares the whole ordered
 * list of saved fingerprints. Machine-wide add-ons come before per-user ones. Add-ons that match
 * no naming rule get an empty vendor, the Unknown family and the Browser Add-On class.
 */
package com.belbeno.plugin.auth.internet.explorer;

import static org.junit.Assert.assertEquals;

import com.belbeno.example.TestTarget;
import com.belbeno.log.PrintStreamLogSink;
import com.belbeno.net.cifs.CifsConnection;
import com.belbeno.net.cifs.CifsRegistry;
import com.belbeno.net.cifs.CifsSearchableFileSystem;
import com.belbeno.net.cifs.CifsVersioningFileSystem;

import java.util.List;

import org.junit.Test;

public class AddOnFingerprinterIETest
{
	/** The add-ons of HKLM and of each user, named by the rules for WebEx, Silverlight and Microsoft; a class registered in the user's own hive too. */
	@Test
	public void addOnsOfTheMachineAndItsUsers() throws Exception
	{
		CifsConnection target = TestTarget.shared();
		TestTarget.Findings findings = new TestTarget.Findings();
		new AddOnFingerprinterIE(TestTarget.NODE, findings, new CifsRegistry(target), new CifsVersioningFileSystem(target, new CifsSearchableFileSystem(target)),
			"main", PrintStreamLogSink.systemOutSink()).fingerprint();
		// List equality also checks order, so a change in the order hives or keys are read fails
		// even with the same entries. The entry whose DLL is missing.dll is still saved, with
		// version null.
		assertEquals(List.of(
			"vendor=Microsoft, class=Media Client, family=Silverlight, product=Silverlight, version=5.1.50918.0, description=Microsoft Silverlight Silverlight 5.1.50918.0 Installed at: C:\\Program Files\\Microsoft Silverlight\\npctrl.dll, certainty=1.0",
			"vendor=, class=Browser Add-On, family=Unknown, product=Contoso Toolbar, version=null, description=Unknown Contoso Toolbar Installed at: C:\\Program Files\\Contoso\\missing.dll, certainty=1.0",
			"vendor=Cisco, class=Internet Client, family=Cisco WebEx, product=WebEx Browser Extension for Internet Explorer, version=2.1.0.0, description=Cisco Cisco WebEx WebEx Browser Extension for Internet Explorer 2.1.0.0 Installed at: C:\\Users\\alice\\AppData\\Local\\WebEx\\ieatgpc.dll, certainty=1.0",
			"vendor=, class=Browser Add-On, family=Unknown, product=Contoso Viewer, version=3.4.5.6, description=Unknown Contoso Viewer 3.4.5.6 Installed at: C:\\Users\\alice\\AppData\\Local\\Contoso\\viewer.dll, certainty=1.0"),
			findings.fingerprints);
	}
}
