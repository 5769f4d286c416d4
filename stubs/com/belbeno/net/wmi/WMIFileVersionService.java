// Stand-in for the scan engine's file version lookup over WMI; filled by the WMI issue.
package com.belbeno.net.wmi;

import com.belbeno.fingerprint.IVersion;
import com.belbeno.io.IFile;
import com.belbeno.io.UndefinedFileVersionException;
import com.belbeno.net.wmi.exception.WMIException;

import java.io.IOException;

public class WMIFileVersionService
{
	private static final String TODO = "WMIFileVersionService: filled by the WMI stand-in (wmi.txt)";

	public WMIFileVersionService(IWMIQueryLanguageService queryLanguageService) throws WMIException
	{
		throw new UnsupportedOperationException(TODO);
	}

	public IVersion getFileVersion(IFile file) throws IOException, UndefinedFileVersionException
	{
		throw new UnsupportedOperationException(TODO);
	}
}
