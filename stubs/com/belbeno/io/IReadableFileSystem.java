// Stand-in for the scan engine's service that reads remote files.
package com.belbeno.io;

import java.io.IOException;
import java.io.OutputStream;

public interface IReadableFileSystem
{
	/** The file at path (relative to parent when one is given), or null when there is none. */
	IFile getFileIdentifier(IFile parent, String path) throws IOException;

	/** Copies the whole file into out; FileNotFoundException for a null or missing file. */
	void getFile(IFile file, OutputStream out) throws IOException;
}
