// Stand-in for the scan engine's service that reads the version resource of remote files.
package com.belbeno.io;

import com.belbeno.fingerprint.IVersion;

import java.io.IOException;

public interface IVersioningFileSystem
{
	IFile getFileIdentifier(IFile parent, String path) throws IOException;

	/** The file's version; null for a null file; UndefinedFileVersionException when it has none. */
	IVersion getFileVersion(IFile file) throws IOException, UndefinedFileVersionException;

	/** A bit mask; bit 4: paths are resolved with ISearchableFileSystem.getMountedFile. */
	long getServiceType();
}
