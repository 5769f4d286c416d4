package com.belbeno.plugin.auth.windows;

import java.util.Date;

/**
 * Provides a {@link Date} subclass that can parse a Windows filetime and apply a precision suitable for the JRE.
 * Note that Java Date will have millisecond precision, so there is an assumption that we will lose at least
 * a magnitude of precision.
 *
 */
@SuppressWarnings("serial")
public class WindowsFileTimeDate extends Date {
    protected static final long WINDOWS_UNIX_EPOCH_DELTA = 0x19DB1DED53E8000L;
    protected static final long TICKS_PER_MILLI = 10000L;
	
	/**
	 * @param filetime a Windows filetime in 8-byte (64-bit), little-endian, 0-based count of 100-nanosecond ticks since January 1, 1601
	 * @throws IllegalArgumentException thrown if the array is not exactly 8 bytes long
	 */
	public WindowsFileTimeDate( byte[] filetime ) throws IllegalArgumentException {
		if ( filetime.length != 8 ) {
			throw new IllegalArgumentException( "Must supply exactly 8 bytes, but " + filetime.length + " were supplied." );
		}
		
		long fileTimeLong = 0;
		
		// Bytes are read from last to first to build the little-endian value. The 0xFF mask stops
		// negative bytes from sign-extending.
		for ( int index = filetime.length - 1; index >= 0; index-- ) {
			fileTimeLong = ( fileTimeLong << 8 ) | ( filetime[ index ] & 0x0FF );
		}
		
		// Ticks past the epoch delta are divided by 10,000 per millisecond, truncating toward
		// zero. Example: 25,000 ticks past the delta gives 2 ms.
		setTime( ( fileTimeLong - WINDOWS_UNIX_EPOCH_DELTA ) / TICKS_PER_MILLI );
	}
}
