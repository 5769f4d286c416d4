package com.belbeno.plugin.auth.windows;

import static org.junit.Assert.assertEquals;

import com.belbeno.example.TestTarget;
import com.belbeno.log.PrintStreamLogSink;
import com.belbeno.net.cifs.CifsConnection;
import com.belbeno.net.cifs.CifsSearchableFileSystem;
import com.belbeno.net.cifs.CifsVersioningFileSystem;

import org.junit.Test;

/**
 * Lists MSXML library versions under c:\Windows on the shared target, using a searching and a
 * versioning file system built on one connection. It compares the printed list of fingerprints.
 */
public class MSXMLFingerprinterTest
{
	@Test
	public void eachMsxmlLibraryWithItsVersion() throws Exception
	{
		CifsConnection target = TestTarget.shared();
		CifsSearchableFileSystem files = new CifsSearchableFileSystem(target);
		// The whole list's toString is compared, so both the order of the two libraries and each
		// field's format count.
		assertEquals("[vendor=Microsoft, class=Unknown, family=MSXML, product=MSXML, version=6.30.7601.17514, certainty=1.0, "
			+ "vendor=Microsoft, class=Unknown, family=MSXML, product=MSXML, version=8.110.7601.17514, certainty=1.0]",
			MSXMLFingerprinter.getFingerprints(new CifsVersioningFileSystem(target, files), files, "c:\\Windows", PrintStreamLogSink.systemOutSink()).toString());
	}
}
