// Stand-in for the scan engine's file version reader over CIFS; filled by the Windows target issue.
package com.belbeno.net.cifs;

import com.belbeno.fingerprint.IVersion;
import com.belbeno.io.IFile;
import com.belbeno.io.ISearchableFileSystem;
import com.belbeno.io.IVersioningFileSystem;
import com.belbeno.io.UndefinedFileVersionException;

import java.io.IOException;

public class CifsVersioningFileSystem implements IVersioningFileSystem
{
	private static final String TODO = "CifsVersioningFileSystem: filled by the Windows target stand-in (VS_FIXEDFILEINFO)";

	public CifsVersioningFileSystem(ICifsConnection connection, ISearchableFileSystem files)
	{
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public IFile getFileIdentifier(IFile parent, String path) throws IOException
	{
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public IVersion getFileVersion(IFile file) throws IOException, UndefinedFileVersionException
	{
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public long getServiceType()
	{
		throw new UnsupportedOperationException(TODO);
	}
}
