/*
 * Drains MicrosoftRegistryPatchHelper.getKBs into a sorted set for a registry read over WMI on the
 * shared target and for one built from text sections. It checks which KB numbers are recognized.
 */
package com.belbeno.plugin.auth.windows.helpers;

import static org.junit.Assert.assertEquals;

import com.belbeno.example.TestTarget;
import com.belbeno.log.PrintStreamLogSink;
import com.belbeno.net.cifs.CifsRegistry;
import com.belbeno.net.wmi.WMIRegistryService;
import com.belbeno.net.wmi.WMISession;
import com.belbeno.winreg.IWindowsRegistryService;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MicrosoftRegistryPatchHelperTest
{
	@Rule
	public TemporaryFolder m_temporary = new TemporaryFolder();

	private static Set<Integer> kbs(IWindowsRegistryService registry)
	{
		Set<Integer> kbs = new TreeSet<>();
		// Collecting into a TreeSet makes the check ignore duplicates and the order of the
		// iterator.
		for (Iterator<Integer> i = new MicrosoftRegistryPatchHelper(registry, PrintStreamLogSink.systemOutSink()).getKBs(); i.hasNext(); )
			kbs.add(i.next());
		return kbs;
	}

	@Test
	public void kbsOfServicingPackagesAndInternetExplorerOverWmi() throws Exception
	{
		assertEquals(Set.of(976902, 2506212, 4462949), kbs(new WMIRegistryService(new WMISession(TestTarget.ADDRESS, "WORKGROUP", "admin", "secret"))));
	}

	@Test
	public void sixDigitsAtLeastAndTheLastKbOnTheLine() throws Exception
	{
		String packages = "[HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Component Based Servicing\\Packages\\";
		// KB12345 has only five digits and is skipped, while the lowercase kb prefix is accepted.
		// From the Fixes line holding two numbers, only the last, 2222222, is taken.
		assertEquals(Set.of(123456, 2222222), kbs(new CifsRegistry(TestTarget.withRegistry(m_temporary,
			packages + "Package_for_KB12345~amd64]", packages + "Package_for_kb123456~amd64]",
			"[HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Internet Explorer]", "\"Fixes\"=\"KB1111111 and KB2222222\""))));
	}
}
