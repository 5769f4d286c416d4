// Stand-in for the scan engine's service that finds and lists remote files.
package com.belbeno.io;

import java.io.IOException;
import java.util.Iterator;

public interface ISearchableFileSystem
{
	IFile getFileIdentifier(IFile parent, String path) throws IOException;

	/** The file or folder at the absolute path, or null when there is none. */
	IFile getMountedFile(String path) throws IOException;

	/** The entries of the folder that pass the filter (all of them for a null filter). */
	Iterator<? extends IFile> list(IFile directory, IFileFilter filter) throws IOException;
}
