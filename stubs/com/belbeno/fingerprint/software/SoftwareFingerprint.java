// Stand-in for the scan engine's software fingerprint value (host code, not part of the plug-ins).
package com.belbeno.fingerprint.software;

import com.belbeno.fingerprint.IVersion;

import java.util.Objects;

public class SoftwareFingerprint implements ISoftwareFingerprint
{
	private final double m_certainty;
	private final String m_vendor;
	private final String m_softwareClass;
	private final String m_family;
	private final String m_product;
	private final IVersion m_version;
	private final String m_description;

	public SoftwareFingerprint(double certainty, String vendor, String softwareClass, String family, String product, IVersion version)
	{
		this(certainty, vendor, softwareClass, family, product, version, null);
	}

	public SoftwareFingerprint(double certainty, String vendor, String softwareClass, String family, String product, IVersion version, String description)
	{
		m_certainty = certainty;
		m_vendor = vendor;
		m_softwareClass = softwareClass;
		m_family = family;
		m_product = product;
		m_version = version;
		m_description = description;
	}

	public String getDescription()
	{
		return m_description;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof SoftwareFingerprint && toString().equals(other.toString());
	}

	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}

	@Override
	public String toString()
	{
		return "vendor=" + m_vendor + ", class=" + m_softwareClass + ", family=" + m_family + ", product=" + m_product
			+ ", version=" + m_version + (m_description == null ? "" : ", description=" + m_description) + ", certainty=" + m_certainty;
	}
}
