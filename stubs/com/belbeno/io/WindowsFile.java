// Stand-in for the scan engine's Windows file handle, named by its full path.
package com.belbeno.io;

public class WindowsFile implements IFile
{
	private final String m_fullName;

	public WindowsFile(String fullName)
	{
		m_fullName = fullName;
	}

	@Override
	public String getFullName()
	{
		return m_fullName;
	}

	@Override
	public String getName()
	{
		String path = m_fullName.replaceAll("[\\\\/]+$", "");
		return path.substring(Math.max(path.lastIndexOf('\\'), path.lastIndexOf('/')) + 1);
	}

	@Override
	public String toString()
	{
		return m_fullName;
	}
}
