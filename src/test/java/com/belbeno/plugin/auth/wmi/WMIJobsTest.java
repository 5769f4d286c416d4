/*
 * Runs the WMI helpers and jobs against the shared test target: IE Java plug-in lookup in the
 * registry, service info, the KB list, file versions with known-bad refusal, processes, and local
 * administrator membership. Each helper gets a new WMISession through session(), all with the same
 * fixed account.
 */
package com.belbeno.plugin.auth.wmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belbeno.example.ScanOutput;
import com.belbeno.example.TestTarget;
import com.belbeno.io.UndefinedFileVersionException;
import com.belbeno.io.WindowsFile;
import com.belbeno.log.PrintStreamLogSink;
import com.belbeno.net.wmi.IWMIQueryLanguageService;
import com.belbeno.net.wmi.WMIQueryLanguageService;
import com.belbeno.net.wmi.WMIRegistryService;
import com.belbeno.net.wmi.WMISession;
import com.belbeno.plugin.auth.windows.helpers.IEJavaHelper;
import com.belbeno.plugin.auth.windows.helpers.WindowsServiceInfoHelper;
import com.belbeno.plugin.auth.windows.helpers.WindowsWMIPatchHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The WMI jobs on the shared test target, joined as their starts join them. */
public class WMIJobsTest
{
	private static WMISession session() throws Exception
	{
		return new WMISession(TestTarget.ADDRESS, "WIN7", "admin", "secret");
	}

	private static IWMIQueryLanguageService wql() throws Exception
	{
		// Opens a new session on every call, so the WQL service and the registry service in one
		// test do not share a session.
		return new WMIQueryLanguageService(session());
	}

	@Test
	public void javaPlugInsOfInternetExplorer() throws Exception
	{
		// The SID of the account named admin comes from a WQL query. It is passed to IEJavaHelper
		// together with a registry service on a second session.
		String sid = wql().execute("select SID from win32_userAccount where name = \"admin\"", "SID").getCimTypeString();
		// findPlugInsAndVersions returns an IEJavaHelper, which is then iterated for its plug-in
		// entries.
		IEJavaHelper helper = new IEJavaHelper(new WMIRegistryService(session()), sid, PrintStreamLogSink.systemOutSink()).findPlugInsAndVersions();
		List<String> plugIns = new ArrayList<>();
		for (Iterator<IEJavaHelper.JavaPlugInEntry> i = helper.iterator(); i.hasNext(); )
		{
			IEJavaHelper.JavaPlugInEntry plugIn = i.next();
			plugIns.add(plugIn.getVersion() + " " + plugIn.getUseJava2IExplorer() + " " + plugIn.getAddOnDisabled());
		}
		// 1.8.0_45 gives 1.8.0.45; only the CLSID whose Flags are 1 disables its add-on; the 1.8 key is not a full version;
		// applets are disabled in the user's own zone settings, not in the current user's
		assertEquals(List.of("1.8.0.45 true true", "1.7.0.45 false false"), plugIns);
		assertTrue(helper.getAppletsDisabled());
	}

	@Test
	public void serviceInfoOfTheFirstMatchingService() throws Exception
	{
		// The lookup matches on the Name property. The result is expected to hold five properties,
		// with State reading Stopped.
		Map<String, Object> info = WindowsServiceInfoHelper.getServiceInfo(wql(), "Name", "RemoteRegistry");
		assertEquals(5, info.size());
		assertEquals("Stopped", info.get("State").toString());
	}

	@Test
	public void kbsOfQuickFixEngineeringWithSixDigitsAtLeast() throws Exception
	{
		// KB976902 has six digits and is still kept. The expected list is in string order, which
		// places it last.
		assertEquals(List.of("KB2506212", "KB4462949", "KB976902"), WindowsWMIPatchHelper.getKBs(wql()));
	}

	@Test
	public void fileVersionOverWmiNormalizedAndKnownBadFilesRefused() throws Exception
	{
		// The known-bad patterns come from an XML resource file, in the format
		// WMIKnownBadFilesTest writes.
		NeXposeWMIFileVersionService service = new NeXposeWMIFileVersionService(wql(), new File("src/test/resources/wmi/wmi-known-bad-files.xml"), PrintStreamLogSink.systemOutSink());
		assertEquals("6.30.7601.17514", service.getFileVersion(new WindowsFile("C:\\Windows\\System32\\msxml6.dll")).toString());
		// A version reported in date form keeps its zero-padded parts, as
		// normalizeFileVersionString gives "2008.01.02.0" for "2008010200".
		assertEquals("2008.01.02.0", service.getFileVersion(new WindowsFile("C:\\Program Files\\Microsoft Office\\Office14\\MSO.DLL")).toString());
		try
		{
			// A path that matches a known-bad pattern is refused with WMIKnownBadVersionException,
			// and the message names the file.
			service.getFileVersion(new WindowsFile("C:\\Windows\\System32\\mshtml.dll"));
			fail("mshtml.dll is a known-bad file");
		}
		catch (WMIKnownBadVersionException expected)
		{
			assertTrue(expected.getMessage().contains("mshtml.dll"));
		}
		try
		{
			// A file WMI gives no answer for has no version, so UndefinedFileVersionException is
			// expected. The empty catch is the passing path.
			service.getFileVersion(new WindowsFile("C:\\Windows\\System32\\missing.dll"));
			fail("no answer, no version");
		}
		catch (UndefinedFileVersionException expected)
		{
		}
	}

	@Test
	public void processesOverWmi() throws Exception
	{
		// The svchost.exe entry has no ppid key, so a process without a parent id is expected to
		// print without that field.
		assertEquals("[{name=System, pid=4, ppid=0}, {name=wininit.exe, pid=512, ppid=404}, {name=svchost.exe, pid=812}]\n",
			ScanOutput.run("processes-wmi", TestTarget.ADDRESS, "admin", "secret"));
	}

	@Test
	public void localAdministratorsMatchTheAccountIgnoringCase() throws Exception
	{
		assertEquals("true\n", ScanOutput.run("local-admin", TestTarget.ADDRESS, "admin", "secret", "alice"));
		// "Alice" matches the account alice regardless of case, while "alic" does not, so the
		// match is on the whole name rather than a prefix.
		assertTrue(new WMIUserQuery().isUserMemberOfLocalAdminGroup(wql(), "Alice"));
		assertFalse(new WMIUserQuery().isUserMemberOfLocalAdminGroup(wql(), "alic"));
	}
}
