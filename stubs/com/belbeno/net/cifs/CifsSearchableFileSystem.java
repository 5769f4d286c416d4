// Stand-in for the scan engine's file search and reading over CIFS: the target's drive folders (C/, D/, ...).
package com.belbeno.net.cifs;

import com.belbeno.io.IFile;
import com.belbeno.io.IFileFilter;
import com.belbeno.io.IReadableFileSystem;
import com.belbeno.io.ISearchableFileSystem;
import com.belbeno.io.WindowsFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class CifsSearchableFileSystem implements ISearchableFileSystem, IReadableFileSystem
{
	private final CifsConnection m_connection;

	public CifsSearchableFileSystem(ICifsConnection connection)
	{
		m_connection = (CifsConnection) connection;
	}

	@Override
	public IFile getFileIdentifier(IFile parent, String path)
	{
		String fullName = (parent == null ? path : parent.getFullName() + "\\" + path).replaceAll("[\\\\/]+", "\\\\");
		return m_connection.resolve(fullName) == null ? null : new WindowsFile(fullName);
	}

	@Override
	public IFile getMountedFile(String path)
	{
		return getFileIdentifier(null, path);
	}

	@Override
	public Iterator<? extends IFile> list(IFile directory, IFileFilter filter)
	{
		Path folder = m_connection.resolve(directory.getFullName());
		File[] children = folder == null ? null : folder.toFile().listFiles();
		List<IFile> files = new ArrayList<>();
		if (children != null)
		{
			Arrays.sort(children);
			for (File child : children)
			{
				IFile file = new WindowsFile(directory.getFullName().replaceAll("\\\\+$", "") + "\\" + child.getName());
				if (filter == null || filter.accept(file))
					files.add(file);
			}
		}
		return files.iterator();
	}

	@Override
	public void getFile(IFile file, OutputStream out) throws IOException
	{
		Path local = file == null ? null : m_connection.resolve(file.getFullName());
		if (local == null || !Files.isRegularFile(local))
			throw new FileNotFoundException(file == null ? "no file given" : file.getFullName());
		Files.copy(local, out);
	}
}
