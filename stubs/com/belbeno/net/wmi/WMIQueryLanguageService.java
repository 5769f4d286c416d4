// Stand-in for the scan engine's WMI query (WQL) service: answers from the target's wmi.txt ("? <query>", then one "Name=value | ..." line a row).
package com.belbeno.net.wmi;

import com.belbeno.net.wmi.cim.codec.CimEncodedValue;
import com.belbeno.net.wmi.cim.codec.CimWbemClassObject;
import com.belbeno.net.wmi.exception.CimException;
import com.belbeno.net.wmi.exception.WMIException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WMIQueryLanguageService implements IWMIQueryLanguageService
{
	/** Normalized query to its rows. */
	private final Map<String, List<Map<String, String>>> m_answers = new HashMap<>();

	public WMIQueryLanguageService(WMISession session) throws WMIException
	{
		Path answers = session.getFolder().resolve("wmi.txt");
		try
		{
			List<Map<String, String>> rows = null;
			for (String line : Files.isRegularFile(answers) ? Files.readAllLines(answers) : new ArrayList<String>())
			{
				if (line.startsWith("?"))
					m_answers.put(normalize(line.substring(1)), rows = new ArrayList<>());
				else if (rows != null && !line.trim().isEmpty())
					rows.add(row(line));
			}
		}
		catch (IOException e)
		{
			throw new WMIException("Cannot read " + answers + ": " + e);
		}
	}

	private static Map<String, String> row(String line)
	{
		Map<String, String> row = new LinkedHashMap<>();
		for (String pair : line.split(" \\| "))
		{
			int equals = pair.indexOf('=');
			if (equals > 0)
				row.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
		}
		return row;
	}

	private static String normalize(String query)
	{
		return query.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
	}

	/** The rows of the query; none for a query wmi.txt does not answer. */
	private List<Map<String, String>> rows(String query)
	{
		return m_answers.getOrDefault(normalize(query), new ArrayList<>());
	}

	@Override
	public CimEncodedValue execute(String query, String column) throws WMIException
	{
		List<Map<String, String>> rows = rows(query);
		if (rows.isEmpty() || !rows.get(0).containsKey(column))
			throw new WMIException("No " + column + " in the answer to " + query);
		return new CimEncodedValue(rows.get(0).get(column));
	}

	@Override
	public List<Map<String, CimEncodedValue>> execute(String query, List<String> columns)
	{
		List<Map<String, CimEncodedValue>> result = new ArrayList<>();
		for (Map<String, String> row : rows(query))
		{
			Map<String, CimEncodedValue> values = new LinkedHashMap<>();
			for (String column : columns)
			{
				if (row.containsKey(column))
					values.put(column, new CimEncodedValue(row.get(column)));
			}
			result.add(values);
		}
		return result;
	}

	@Override
	public void execute(String namespace, String query, WMIQueryLanguageServiceCallback callback) throws IOException
	{
		try
		{
			for (Map<String, String> row : rows(query))
			{
				if (!callback.handle(new CimWbemClassObject(row)))
					break;
			}
		}
		catch (CimException e)
		{
			throw new IOException(e);
		}
	}
}
