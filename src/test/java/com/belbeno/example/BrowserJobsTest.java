/*
 * Runs the browser and user-profile jobs through Scan.main against the shared target and checks
 * what the output shows. scan builds the full argument list, ScanOutput captures standard output,
 * and saved reduces it to "product version" for each saved software fingerprint or component, in
 * print order. Some tests also look for particular log messages in the raw output.
 */
package com.belbeno.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/** The browser and user-profile jobs run from the start on the shared test target. */
public class BrowserJobsTest
{
	/**
	 * An uninstall string whose path holds the version folder before \Installer\, which the
	 * chrome-flash job turns into Chrome version 70.0.3538.110.
	 */
	private static final String CHROME_70 = "\"C:\\Program Files (x86)\\Google\\Chrome\\Application\\70.0.3538.110\\Installer\\setup.exe\" --uninstall --system-level";

	private static String scan(String... args) throws Exception
	{
		String[] all = new String[args.length + 3];
		all[0] = args[0];
		all[1] = TestTarget.ADDRESS;
		all[2] = "admin";
		all[3] = "secret";
		System.arraycopy(args, 1, all, 4, args.length - 1);
		return ScanOutput.run(all);
	}

	/** The versions of the fingerprints or components saved, in order. */
	private static List<String> saved(String output)
	{
		// Lines whose text does not fit the pattern pass through unchanged; "Chrome " entries are
		// dropped because the chrome-flash job itself saves the Chrome fingerprint before
		// fingerprinting Flash.
		return output.lines().filter(line -> line.startsWith("saved software f") || line.startsWith("saved software c"))
			.map(line -> line.replaceAll(".*\\]: .*?product=(.*?), version=(.*?),.*", "$1 $2")).filter(saved -> !saved.startsWith("Chrome "))
			.collect(Collectors.toList());
	}

	@Test
	public void pepperFlashOfChrome() throws Exception
	{
		String output = scan("chrome-flash", "S-1-5-21-1-1001", "C:", "Windows Server 2008 Enterprise Edition", CHROME_70);
		// Compared as a list, so the order in which the three versions are saved is checked as
		// well.
		assertEquals(List.of("Flash 32.0.0.101", "Flash 32.0.0.171", "Flash 31.0.0.148"), saved(output));
		assertTrue(output.contains("saved software component [127.0.0.1 file of vendor=Google, class=Internet Client, family=Chrome, product=Chrome, version=70.0.3538.110"));
	}

	@Test
	public void userDataOnlyOnOldWindowsAndTheUninstallStringCut() throws Exception
	{
		// The same user and Chrome on a system named Windows Server 2008 R2 yield only one
		// version, against three for plain Windows Server 2008.
		assertEquals(List.of("Flash 31.0.0.148"), saved(scan("chrome-flash", "S-1-5-21-1-1001", "C:", "Windows Server 2008 R2, Enterprise Edition", CHROME_70)));
		// %SystemDrive% in the profile path, a manifest without a version, and an uninstall string without the installer
		String xp = scan("chrome-flash", "S-1-5-21-1-1002", "C:", "Windows XP Professional", "C:\\Chrome\\setup.exe");
		assertEquals(List.of("Flash 20.0.0.306"), saved(xp));
		assertTrue(xp.contains("Expected key (version) does not exist"));
	}

	@Test
	public void webExForFirefoxFromRelativeAndAbsoluteProfiles() throws Exception
	{
		assertEquals(List.of("WebEx Browser Extension for Firefox 105", "WebEx Browser Extension for Firefox 106"), saved(scan("webex-firefox", "C:\\Users\\alice")));
		// the older layout: Application Data\Mozilla\Firefox in the user's folder
		assertEquals(List.of("WebEx Browser Extension for Firefox 104"), saved(scan("webex-firefox", "C:\\Documents and Settings\\bob")));
		// A user folder without a Firefox profiles.ini is expected to log an error naming the
		// exact path looked for.
		assertTrue(scan("webex-firefox", "C:\\Users\\nobody").contains("Error when accessing C:\\Users\\nobody\\AppData\\Roaming\\Mozilla\\Firefox\\profiles.ini"));
	}

	@Test
	public void webExForChromeInDefaultAndNumberedProfilesElseLocalSettings() throws Exception
	{
		String alice = scan("webex-chrome", "S-1-5-21-1-1001", "C:\\Users\\alice");
		assertEquals(List.of("WebEx Browser Extension for Chrome 1.0.12", "WebEx Browser Extension for Chrome 1.0.13"), saved(alice));
		// The output must not mention "System Profile" at all for this user.
		assertFalse(alice.contains("System Profile"));
		assertEquals(List.of("WebEx Browser Extension for Chrome 1.0.9"), saved(scan("webex-chrome", "S-1-5-21-1-1002", "C:\\Documents and Settings\\bob")));
	}

	@Test
	public void edgeFromTheIdentityOfItsManifest() throws Exception
	{
		assertEquals(List.of("Edge 44.17763.1.0"), saved(scan("edge", "C:\\Windows")));
		// depth first: the empty Version of the first Identity is passed over for the nested one
		assertEquals(List.of("Edge 42.17134.1.0"), saved(scan("edge", "D:\\Windows")));
		// A system root without Edge is expected to log that it is not installed rather than fail.
		assertTrue(scan("edge", "E:\\Windows").contains("Microsoft Edge not installed."));
	}

	@Test
	public void mozillaProductsAndTheirEsrChannel() throws Exception
	{
		assertEquals(List.of("Firefox ESR 60.3.0"), saved(scan("mozilla", "Mozilla Firefox 60.3.0 ESR (x64 en-US)", "60.3.0", "C:\\Program Files\\Mozilla Firefox")));
		assertEquals(List.of("Thunderbird ESR 60.3.0"), saved(scan("mozilla", "Mozilla Thunderbird 60.3.0 (x86 en-US)", "60.3.0 (x86 en-US)", "C:\\Program Files (x86)\\Mozilla Thunderbird")));
		assertEquals(List.of("SeaMonkey 2.49.4"), saved(scan("mozilla", "Mozilla SeaMonkey 2.49.4 ESR (x86 en-US)", "2.49.4", "C:\\Program Files (x86)\\Mozilla Thunderbird")));
		assertEquals(List.of("Firefox 63.0.1.0"), saved(scan("mozilla", "FrontMotion Firefox Community Edition (x86 en-US)", "63.0.1.0", "C:\\Program Files\\Mozilla Firefox")));
	}
}
