/*
 * Detects MSXML versions by looking for each known MSXML DLL under the given system root's
 * system32 directory and reading the file version of each one present. File lookup goes through
 * the searchable file system and version reading through the versioning file system; one
 * fingerprint is returned per DLL found, in the order of the name list. main wires both services
 * to a CIFS connection built from command-line credentials and scans c:\Windows.
 */
package com.belbeno.plugin.auth.windows;

import com.belbeno.fingerprint.IVersion;
import com.belbeno.fingerprint.software.IClassConstants;
import com.belbeno.fingerprint.software.ISoftwareFingerprint;
import com.belbeno.fingerprint.software.SoftwareFingerprint;
import com.belbeno.io.IFile;
import com.belbeno.io.ISearchableFileSystem;
import com.belbeno.io.IVersioningFileSystem;
import com.belbeno.io.UndefinedFileVersionException;
import com.belbeno.log.ILogSink;
import com.belbeno.log.PrintStreamLogSink;
import com.belbeno.net.cifs.CifsConnection;
import com.belbeno.net.cifs.CifsSearchableFileSystem;
import com.belbeno.net.cifs.CifsVersioningFileSystem;
import com.belbeno.net.cifs.ICifsConnection;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * An authenticated windows service fingerprinter for MSXML.
 * 
 */
public final class MSXMLFingerprinter
{
	/**
	 * Array order sets the order of returned fingerprints.
	 */
	public static final String[] MSXML_FILES = new String[]
	{
		"msxml6.dll", "msxml5.dll", "msxml4.dll", "msxml3.dll", "msxml2.dll", "msxml.dll"
	};

	public static List<ISoftwareFingerprint> getFingerprints( IVersioningFileSystem versionService, ISearchableFileSystem searchService, String systemRoot, ILogSink sink ) throws IllegalArgumentException, IOException, UndefinedFileVersionException
	{
		if ( null == versionService )
		{
			throw new IllegalArgumentException( "versionService cannot be null" );
		}

		if ( null == searchService )
		{
			throw new IllegalArgumentException( "searchService cannot be null" );
		}

		if ( null == sink )
		{
			throw new IllegalArgumentException( "sink cannot be null" );
		}

		// Sized to the largest possible result, one entry per listed DLL.
		List<ISoftwareFingerprint> fingerprints = new ArrayList<ISoftwareFingerprint>( MSXML_FILES.length );
		for ( String fileName : MSXML_FILES )
		{
			// For example "c:\\Windows" with "msxml6.dll" gives c:\Windows\system32\msxml6.dll.
			String msXMLPath = systemRoot + "\\system32\\" + fileName;
			IFile msXMLFile = searchService.getMountedFile( msXMLPath );
			// Absent DLLs are skipped, so the list is empty when none exist.
			if ( null != msXMLFile )
			{
				// An exception from the version lookup ends the scan and no list is returned.
				IVersion version = versionService.getFileVersion( msXMLFile );
				sink.log( msXMLPath + " is version " + version );
				// Vendor, class and names are fixed, so entries differ only by version.
				fingerprints.add( new SoftwareFingerprint( 1.0, "Microsoft", IClassConstants.UNKNOWN, "MSXML", "MSXML", version ) );
			}
		}

		return fingerprints;
	}

	/**
	 * An invocation of this class is simply:
	 * 
	 * MSXMLFingerprinter <host> <domain> <uid> <pw>
	 */
	public static void main( String[] args ) throws UnknownHostException, IOException, IllegalArgumentException, UndefinedFileVersionException
	{
		// Exactly four arguments are required: host, domain, user id and password.
		if ( args.length != 4 )
		{
			throw new IllegalArgumentException( "Syntax error: MSXMLFingerprinter <host> <domain> <uid> <pw>" );
		}

		PrintStreamLogSink logOut = PrintStreamLogSink.systemOutSink();

		ICifsConnection cifsConnection = CifsConnection.connect( args[ 0 ], args[ 1 ], args[ 2 ], args[ 3 ] );
		ISearchableFileSystem iSearchableFileSystem = new CifsSearchableFileSystem( cifsConnection );
		// Built on the same connection and search service as file lookup.
		IVersioningFileSystem iVersioningFileSystem = new CifsVersioningFileSystem( cifsConnection, iSearchableFileSystem );
		// The returned list is discarded; the per-file log lines on standard output are the only
		// result.
		getFingerprints( iVersioningFileSystem, iSearchableFileSystem, "c:\\Windows", logOut );
	}

	/**
	 * Only static members are used, so no instances are needed.
	 */
	private MSXMLFingerprinter()
	{
		// Prevent instantiation.
	}
}
