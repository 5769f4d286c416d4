// Stand-in for the scan engine's registry access: reads a target's registry.reg export (shared by CifsRegistry and WMIRegistryService).
package com.belbeno.winreg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistryFile implements IWindowsRegistryService
{
	private static final Pattern VALUE = Pattern.compile("(@|\"((?:[^\"\\\\]|\\\\.)*)\")\\s*=\\s*(.*)");

	/** Upper-case key path to its values (upper-case name to value), in file order. */
	private final Map<String, Map<String, Value>> m_keys = new LinkedHashMap<>();
	/** Upper-case key path to its subkey names as written, in file order. */
	private final Map<String, Map<String, String>> m_subKeys = new LinkedHashMap<>();

	/** A missing file is an empty registry. */
	public RegistryFile(Path regFile) throws IOException
	{
		if (!Files.isRegularFile(regFile))
			return;
		byte[] bytes = Files.readAllBytes(regFile);
		String text = bytes.length > 1 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xFE
			? new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE) : new String(bytes, StandardCharsets.UTF_8);
		Map<String, Value> values = null;
		for (String line : text.replace("\uFEFF", "").replaceAll("\\\\\\r?\\n\\s*", "").split("\\r?\\n"))
		{
			line = line.trim();
			Matcher value = VALUE.matcher(line);
			if (line.startsWith("[") && line.endsWith("]"))
				values = addKey(line.substring(1, line.length() - 1));
			else if (values != null && value.matches())
			{
				String name = value.group(1).equals("@") ? "" : unescape(value.group(2));
				values.put(name.toUpperCase(Locale.ROOT), new Value(name, value.group(3)));
			}
		}
	}

	private Map<String, Value> addKey(String path)
	{
		String[] parts = RegistryUtils.parseRegistryKey(path).getFullName().split("\\\\");
		String parent = null;
		for (String part : parts)
		{
			String upper = parent == null ? part.toUpperCase(Locale.ROOT) : parent + "\\" + part.toUpperCase(Locale.ROOT);
			if (parent != null)
				m_subKeys.computeIfAbsent(parent, k -> new LinkedHashMap<>()).putIfAbsent(upper, part);
			m_keys.putIfAbsent(upper, new LinkedHashMap<>());
			parent = upper;
		}
		return m_keys.get(parent);
	}

	private static String unescape(String text)
	{
		return text.replaceAll("\\\\(.)", "$1");
	}

	private static String upper(IRegistryKey key)
	{
		return RegistryUtils.parseRegistryKey(key.getFullName()).getFullName().toUpperCase(Locale.ROOT);
	}

	private Map<String, Value> values(IRegistryKey key) throws KeyNotFoundException
	{
		Map<String, Value> values = m_keys.get(upper(key));
		if (values == null)
			throw new KeyNotFoundException(key.getFullName());
		return values;
	}

	@Override
	public boolean canEnumKeys()
	{
		return true;
	}

	@Override
	public boolean canEnumValues()
	{
		return true;
	}

	@Override
	public boolean doesKeyExist(IRegistryKey key)
	{
		return m_keys.containsKey(upper(key));
	}

	@Override
	public boolean doesValueExist(IRegistryKey key, String name)
	{
		Map<String, Value> values = m_keys.get(upper(key));
		return values != null && values.containsKey(name.toUpperCase(Locale.ROOT));
	}

	@Override
	public IRegistryValue getValue(IRegistryKey key, String name) throws RegistryException
	{
		Value value = values(key).get(name.toUpperCase(Locale.ROOT));
		if (value == null)
			throw new RegistryException("No value \"" + name + "\" in " + key.getFullName());
		return value;
	}

	@Override
	public Iterator<String> getSubKeyNames(IRegistryKey key) throws RegistryException
	{
		values(key);
		return new ArrayList<>(m_subKeys.getOrDefault(upper(key), new LinkedHashMap<>()).values()).iterator();
	}

	@Override
	public Iterator<String> getValueNames(IRegistryKey key) throws RegistryException
	{
		List<String> names = new ArrayList<>();
		for (Value value : values(key).values())
			names.add(value.m_name);
		return names.iterator();
	}

	/** A value as the .reg file writes it: "text", dword:hex, or hex...: binary. */
	private static final class Value implements IRegistryValue
	{
		private final String m_name;
		private final String m_data;

		Value(String name, String data)
		{
			m_name = name;
			m_data = data;
		}

		@Override
		public String getStringValue() throws RegistryException
		{
			if (m_data.startsWith("\"") && m_data.endsWith("\"") && m_data.length() > 1)
				return unescape(m_data.substring(1, m_data.length() - 1));
			if (m_data.toLowerCase(Locale.ROOT).startsWith("dword:"))
				return Integer.toString(getIntValue());
			// Expandable and multi-string values, which .reg exports write as hex(2): and hex(7):,
			// throw here, although Windows stores them as text.
			throw new RegistryException("Value " + m_name + " has no text form: " + m_data);
		}

		@Override
		public int getIntValue() throws RegistryException
		{
			if (!m_data.toLowerCase(Locale.ROOT).startsWith("dword:"))
				throw new RegistryException("Value " + m_name + " is not a dword: " + m_data);
			return (int) Long.parseLong(m_data.substring(6).trim(), 16);
		}
	}
}
