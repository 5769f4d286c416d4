// Stand-in for the scan engine's WMI query (WQL) service; filled by the WMI issue.
package com.belbeno.net.wmi;

import com.belbeno.net.wmi.cim.codec.CimEncodedValue;
import com.belbeno.net.wmi.exception.WMIException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class WMIQueryLanguageService implements IWMIQueryLanguageService
{
	private static final String TODO = "WMIQueryLanguageService: filled by the WMI stand-in (wmi.txt)";

	public WMIQueryLanguageService(WMISession session)
	{
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public CimEncodedValue execute(String query, String column) throws WMIException, IOException
	{
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public List<Map<String, CimEncodedValue>> execute(String query, List<String> columns) throws WMIException, IOException
	{
		throw new UnsupportedOperationException(TODO);
	}

	@Override
	public void execute(String namespace, String query, WMIQueryLanguageServiceCallback callback) throws IOException
	{
		throw new UnsupportedOperationException(TODO);
	}
}
