// Stand-in for the scan engine's file search over CIFS; filled by the Windows target issue.
package com.belbeno.net.cifs;

import com.belbeno.io.IFile;
import com.belbeno.io.IFileFilter;
import com.belbeno.io.ISearchableFileSystem;

import java.io.IOException;
import java.util.Iterator;

public class CifsSearchableFileSystem implements ISearchableFileSystem
{
	private static final String TODO = "CifsSearchableFileSystem: filled by the Windows target stand-in (drive folders)";

	public CifsSearchableFileSystem(ICifsConnection connection)
	{
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public IFile getFileIdentifier(IFile parent, String path) throws IOException
	{
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public IFile getMountedFile(String path) throws IOException
	{
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public Iterator<? extends IFile> list(IFile directory, IFileFilter filter) throws IOException
	{
		throw new UnsupportedOperationException(TODO);
	}
}
