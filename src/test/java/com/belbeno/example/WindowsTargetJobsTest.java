/*
 * Runs each scan job through ScanOutput against the shared test target and checks the text the job
 * prints. scan builds the argument array in a fixed order: job name, target address, user and
 * password, then the job's own arguments. assertSaved and assertSavedFrom look for the lines
 * printed when a fingerprint is saved, keyed by the source label. One test skips ScanOutput and
 * calls the collector's timestamp lookup from a thread pool, comparing every concurrent result
 * with a single-threaded one.
 */
package com.belbeno.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbeno.net.cifs.CifsConnection;
import com.belbeno.net.cifs.CifsRegistry;
import com.belbeno.net.cifs.CifsSearchableFileSystem;
import com.belbeno.plugin.auth.windows.antivirus.KasperskyEndpointSecurityCollector;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/** Each Windows target job run from the start on the shared test target. */
public class WindowsTargetJobsTest
{
	private static String scan(String job, String... jobArgs) throws Exception
	{
		// The first four slots are always job, address, user and password, and the job arguments
		// follow them, so a job with no arguments gets an array of exactly four.
		String[] args = new String[4 + jobArgs.length];
		args[0] = job;
		args[1] = TestTarget.ADDRESS;
		args[2] = "admin";
		args[3] = "secret";
		System.arraycopy(jobArgs, 0, args, 4, jobArgs.length);
		return ScanOutput.run(args);
	}

	private static void assertSaved(String output, String... fingerprints)
	{
		// Most jobs report under the registry source; jobs with another source label, such as file
		// version, call assertSavedFrom directly.
		assertSavedFrom("registry", output, fingerprints);
	}

	private static void assertSavedFrom(String source, String output, String... fingerprints)
	{
		for (String fingerprint : fingerprints)
			assertTrue(fingerprint, output.lines().anyMatch(line -> line.startsWith("saved software fingerprint [127.0.0.1 " + source + "]: ") && line.contains(fingerprint)));
	}

	@Test
	public void flashActiveX() throws Exception
	{
		String output = scan("flash-activex", "C:\\Windows\\System32", "C:\\Windows\\SysWOW64");
		assertSavedFrom("file version", output, "vendor=Adobe, class=Internet Client, family=Flash, product=Flash, version=11.2.202.228,",
			"vendor=Adobe, class=Internet Client, family=Flash, product=Flash, version=32.0.0.171,");
		assertTrue(output.contains("Unable to get flash version from file C:\\Windows\\SysWOW64\\Macromed\\Flash\\FlashBroken.ocx"));
	}

	@Test
	public void flashMozilla() throws Exception
	{
		assertSaved(scan("flash-mozilla"), "vendor=Adobe, class=Internet Client, family=Flash, product=Flash, version=32.0.0.171,",
			"vendor=Adobe, class=Internet Client, family=Flash, product=Flash, version=31.0.0.153,");
	}

	@Test
	public void acrobat() throws Exception
	{
		assertTrue(scan("acrobat", "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{AC76BA86-1033-FFFF-7760-0C0F074E4100}").endsWith("20.13.20064.0\n"));
		assertTrue(scan("acrobat", "HKEY_LOCAL_MACHINE\\SOFTWARE\\Nothing").endsWith("null\n"));
	}

	@Test
	public void docker() throws Exception
	{
		// The log line checked below shows that an entry with an empty version is reported and
		// skipped, while both versioned entries are still saved.
		String output = scan("docker", "Docker for Windows", "18.03.1");
		assertSaved(output, "product=Docker, version=17.06.0-ce,", "product=Docker, version=18.03.1-ce,");
		assertTrue(output.contains("Not asserting Docker fingerprint with empty version"));
	}

	@Test
	public void hpSystemsInsightManager() throws Exception
	{
		assertSaved(scan("hpsim"), "vendor=HP, class=Systems Management, family=HP Systems Insight Manager, product=HP Systems Insight Manager, version=07.05.00.00,");
	}

	@Test
	public void microsoftSql() throws Exception
	{
		String output = scan("mssql");
		assertSaved(output, "product=SQL Server 2014, version=SP2,", "product=SQL Server 2008 R2, version=SP1,");
		// Besides the product fingerprints, the patch level is printed as a separate line ending
		// the bracketed prefix.
		assertTrue(output.contains("]: patchLevel=12.2.5000.0"));
	}

	@Test
	public void office() throws Exception
	{
		assertSaved(scan("office", "Microsoft Office", "Proofing"), "vendor=Microsoft, class=Productivity, family=Office 2016, product=Office 2016, version=16.0.4266.1001,");
	}

	@Test
	public void sharePoint() throws Exception
	{
		assertSaved(scan("sharepoint", "C:\\Program Files\\Common Files"), "family=Office 2010, product=SharePoint 2010, version=14.0.7015.1000,",
			"family=Office 2010, product=SharePoint Foundation 2010, version=14.0.4763.1000,");
	}

	@Test
	public void kaspersky() throws Exception
	{
		// The expected value is the epoch milliseconds of a fixed local time string parsed in the
		// JVM's default time zone. The job must print that number first, followed by a space and
		// an opening parenthesis.
		String expected = Long.toString(new java.text.SimpleDateFormat("ddMMyyyy kkmm").parse("16122026 0930").getTime());
		assertTrue(scan("kaspersky").startsWith(expected + " ("));
	}

	/** Collection threads of a scan look up the timestamp at the same time. */
	@Test
	public void kasperskyFromSeveralThreadsAtOnce() throws Exception
	{
		CifsConnection target = TestTarget.shared();
		CifsRegistry registry = new CifsRegistry(target);
		CifsSearchableFileSystem files = new CifsSearchableFileSystem(target);
		// The single-threaded result is the reference. registry and files are shared by all 2000
		// tasks on four threads, so any interference between concurrent calls shows up as a
		// mismatch.
		long expected = KasperskyEndpointSecurityCollector.getUpdateTimestamp(registry, files);
		ExecutorService threads = Executors.newFixedThreadPool(4);
		try
		{
			// invokeAll blocks until every task has finished, and get rethrows a task's failure
			// wrapped in an ExecutionException, which fails the test.
			for (Future<Long> timestamp : threads.invokeAll(Collections.nCopies(2000, (Callable<Long>) () -> KasperskyEndpointSecurityCollector.getUpdateTimestamp(registry, files))))
				assertEquals(expected, (long) timestamp.get());
		}
		finally
		{
			// Shut the pool down in finally so its threads do not outlive a failing assertion.
			threads.shutdown();
		}
	}

	@Test
	public void inputMethodEditors() throws Exception
	{
		String output = scan("ime");
		assertTrue(output, output.contains("product=IME 2010 (Japanese), version=14.0.4763.1000") && output.contains("product=IME 2010 (Chinese (Simplified)), version=14.0.6029.1000"));
		// Any occurrence of the word Access anywhere in the output, log lines included, fails the
		// test.
		assertTrue(!output.contains("Access"));
	}

	@Test
	public void processes() throws Exception
	{
		// Exact match: the whole output is one list line, in this process order, ending with a
		// newline.
		assertEquals("[{name=System, pid=4, ppid=0}, {name=smss.exe, pid=368, ppid=4}, {name=explorer.exe, pid=2860, ppid=2584}]\n", scan("processes"));
	}

	@Test
	public void bashOnWindows() throws Exception
	{
		assertSaved(scan("bash-on-windows"), "vendor=Linux, class=Unknown, family=Unknown, product=Bash, version=4.3-14ubuntu1,");
	}
}
