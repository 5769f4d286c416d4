// Stand-in for the scan engine's file version reader over CIFS: the VS_FIXEDFILEINFO block of the target's file.
package com.belbeno.net.cifs;

import com.belbeno.fingerprint.IVersion;
import com.belbeno.fingerprint.Version;
import com.belbeno.io.IFile;
import com.belbeno.io.ISearchableFileSystem;
import com.belbeno.io.IVersioningFileSystem;
import com.belbeno.io.UndefinedFileVersionException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

public class CifsVersioningFileSystem implements IVersioningFileSystem
{
	/** Files are reached on a mounted share. */
	private static final long MOUNTED_FILES = 4L;

	private final CifsConnection m_connection;
	private final ISearchableFileSystem m_files;

	public CifsVersioningFileSystem(ICifsConnection connection, ISearchableFileSystem files)
	{
		m_connection = (CifsConnection) connection;
		m_files = files;
	}

	@Override
	public IFile getFileIdentifier(IFile parent, String path) throws IOException
	{
		return m_files.getFileIdentifier(parent, path);
	}

	/** MS>>16 . MS&0xFFFF . LS>>16 . LS&0xFFFF of the fixed file info that follows the signature BD 04 EF FE. */
	@Override
	public IVersion getFileVersion(IFile file) throws IOException, UndefinedFileVersionException
	{
		if (file == null)
			return null;
		Path local = m_connection.resolve(file.getFullName());
		if (local == null || !Files.isRegularFile(local))
			throw new FileNotFoundException(file.getFullName());
		ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(local)).order(ByteOrder.LITTLE_ENDIAN);
		for (int at = 0; at + 16 <= bytes.limit(); at++)
		{
			if (bytes.getInt(at) == 0xFEEF04BD)
			{
				int ms = bytes.getInt(at + 8);
				int ls = bytes.getInt(at + 12);
				return new Version((ms >>> 16) + "." + (ms & 0xFFFF) + "." + (ls >>> 16) + "." + (ls & 0xFFFF));
			}
		}
		throw new UndefinedFileVersionException(file.getFullName());
	}

	@Override
	public long getServiceType()
	{
		return MOUNTED_FILES;
	}
}
