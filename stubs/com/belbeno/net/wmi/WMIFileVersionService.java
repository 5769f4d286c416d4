// Stand-in for the scan engine's file version lookup over WMI: the Version of the CIM_DataFile, through the subclass hooks.
package com.belbeno.net.wmi;

import com.belbeno.fingerprint.IVersion;
import com.belbeno.fingerprint.Version;
import com.belbeno.io.IFile;
import com.belbeno.io.UndefinedFileVersionException;
import com.belbeno.net.wmi.exception.WMIException;

import java.io.FileNotFoundException;
import java.io.IOException;

public class WMIFileVersionService
{
	private final IWMIQueryLanguageService m_queryLanguageService;

	public WMIFileVersionService(IWMIQueryLanguageService queryLanguageService) throws WMIException
	{
		m_queryLanguageService = queryLanguageService;
	}

	public IVersion getFileVersion(IFile file) throws IOException, UndefinedFileVersionException
	{
		validateFile(file);
		String query = "SELECT Version FROM CIM_DataFile WHERE Name='" + file.getFullName().replace("\\", "\\\\") + "'";
		String version;
		try
		{
			version = m_queryLanguageService.execute(query, "Version").getCimTypeString();
		}
		catch (WMIException e)
		{
			throw new UndefinedFileVersionException(file.getFullName());
		}
		return new Version(normalizeFileVersionString(version, file.getFullName()));
	}

	/** Refuses a file that cannot be asked for. */
	protected void validateFile(IFile file) throws IOException
	{
		if (file == null || file.getFullName().trim().isEmpty())
			throw new FileNotFoundException("No file name");
	}

	/** The version as WMI gives it; none is an UndefinedFileVersionException. */
	protected String normalizeFileVersionString(String originalVersion, String fileName) throws UndefinedFileVersionException
	{
		if (originalVersion == null || originalVersion.trim().isEmpty())
			throw new UndefinedFileVersionException(fileName);
		return originalVersion.trim();
	}
}
