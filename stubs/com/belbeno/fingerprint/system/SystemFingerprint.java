// Stand-in for the scan engine's system (operating system or device) fingerprint value.
package com.belbeno.fingerprint.system;

import com.belbeno.fingerprint.IVersion;

public class SystemFingerprint implements ISystemFingerprint
{
	private final double m_certainty;
	private final String m_vendor;
	private final String m_family;
	private final String m_deviceClass;
	private final String m_product;
	private final String m_architecture;
	private final IVersion m_version;

	public SystemFingerprint(double certainty, String vendor, String family, String deviceClass, String product, String architecture, IVersion version)
	{
		m_certainty = certainty;
		m_vendor = vendor;
		m_family = family;
		m_deviceClass = deviceClass;
		m_product = product;
		m_architecture = architecture;
		m_version = version;
	}

	@Override
	public String getVendor()
	{
		return m_vendor;
	}

	@Override
	public String getProduct()
	{
		return m_product;
	}

	@Override
	public IVersion getVersion()
	{
		return m_version;
	}

	@Override
	public String toString()
	{
		return "vendor=" + m_vendor + ", family=" + m_family + ", class=" + m_deviceClass + ", product=" + m_product
			+ ", architecture=" + m_architecture + ", version=" + m_version + ", certainty=" + m_certainty;
	}
}
