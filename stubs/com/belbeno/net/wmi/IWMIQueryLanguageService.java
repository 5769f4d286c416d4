// Stand-in for the scan engine's WMI query (WQL) service.
package com.belbeno.net.wmi;

import com.belbeno.net.wmi.cim.codec.CimEncodedValue;
import com.belbeno.net.wmi.exception.WMIException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface IWMIQueryLanguageService
{
	/** The column of the first result row. */
	CimEncodedValue execute(String query, String column) throws WMIException, IOException;

	/** One map of column to value a row. */
	List<Map<String, CimEncodedValue>> execute(String query, List<String> columns) throws WMIException, IOException;

	/** Hands the rows one by one to the callback until it returns false. */
	void execute(String namespace, String query, WMIQueryLanguageServiceCallback callback) throws IOException;
}
