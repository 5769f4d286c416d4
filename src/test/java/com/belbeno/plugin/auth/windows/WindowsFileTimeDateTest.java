/*
 * Checks WindowsFileTimeDate both through the filetime scan job, which takes hex text, and
 * directly from byte arrays, converting the little-endian tick count to epoch milliseconds.
 */
package com.belbeno.plugin.auth.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbeno.example.ScanOutput;

import org.junit.Test;

public class WindowsFileTimeDateTest
{
	@Test
	public void scanFiletimeJob() throws Exception
	{
		// The job prints the instant in ISO form in UTC; trim drops the trailing newline.
		assertEquals("1970-01-01T00:00:00Z", ScanOutput.run("filetime", "00803ED5DEB19D01").trim());
		// Too few bytes are reported in the job's output, with the count supplied, rather than as
		// an exception out of run.
		assertTrue(ScanOutput.run("filetime", "0080").contains("Must supply exactly 8 bytes, but 2 were supplied."));
	}

	@Test
	public void bytesAreLittleEndianAndTruncatedToMilliseconds()
	{
		// 0x019DB1DED53E8000 + 25,000 ticks (2.5 ms) = 0x019DB1DED53EE1A8
		byte[] filetime = { (byte) 0xA8, (byte) 0xE1, 0x3E, (byte) 0xD5, (byte) 0xDE, (byte) 0xB1, (byte) 0x9D, 0x01 };
		// The 2.5 ms past the epoch is truncated, not rounded, to 2.
		assertEquals(2L, new WindowsFileTimeDate(filetime).getTime());
		// 2000-01-01T00:00:00Z is 125911584000000000 ticks = 0x01BF53EB256D4000
		byte[] y2k = { 0x00, 0x40, 0x6D, 0x25, (byte) 0xEB, 0x53, (byte) 0xBF, 0x01 };
		assertEquals(946684800000L, new WindowsFileTimeDate(y2k).getTime());
	}

	@Test(expected = IllegalArgumentException.class)
	public void nineBytesAreRefused()
	{
		// More than eight bytes is refused at construction with IllegalArgumentException.
		new WindowsFileTimeDate(new byte[9]);
	}
}
