package com.belbeno.plugin.ibmsoftware;

import com.belbeno.fingerprint.IVersion;
import com.belbeno.fingerprint.Version;

import java.util.Objects;

/**
 * Immutable name and version pair for one installed IBM package; equality covers both fields.
 */
public class IBMFeature
{
	public IBMFeature(String name, String version)
	{
		m_name = Objects.requireNonNull(name, "name argument is required");
		
		Objects.requireNonNull(version, "version argument is required");
		// The version text is held as a Version, so equals compares through IVersion rather than
		// the raw string.
		m_version = new Version(version);
	}

	/**
	 * Returns the canonical feature name
	 * @return
	 */
	public String getName()
	{
		return m_name;
	}
	
	/**
	 * Returns the version of this IBM feature
	 * @return
	 */
	public IVersion getVersion()
	{
		return m_version;
	}

	@Override
	public boolean equals(Object other)
	{
		if(!(other instanceof IBMFeature))
		{
			return false;
		}
		
		IBMFeature that = (IBMFeature)other;
		return m_name.equals(that.m_name) && m_version.equals(that.m_version);
	}
	
	/**
	 * The name alone, so that features equal by name and version hash alike.
	 */
	@Override
	public int hashCode()
	{
		return m_name.hashCode();
	}
	
	@Override
	public String toString()
	{
		// For name "X" and version "6.1.0" this gives "X-6.1.0".
		return m_name + "-" + m_version.getVersionString();
	}

	private final String m_name;
	private final IVersion m_version;
}
