/*
 * Drives BigIPSNMPFingerprinter against an in-memory SNMP device. m_factory hands out a helper
 * that answers gets and walks from m_device and records each requested OID in m_asked, or throws
 * when m_fail is set. fingerprint() passes in a JessDataCollector subclass that captures the saved
 * fingerprint and configuration before delegating, so a test can check both the return value and
 * what was saved. module() writes the name and level cells of one module table row under a shared
 * index suffix.
 */
package com.belbeno.plugin.auth.f5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belbeno.auth.ICredentials;
import com.belbeno.auth.UserCredentials;
import com.belbeno.collector.framework.JessDataCollector;
import com.belbeno.config.Configuration;
import com.belbeno.fingerprint.system.SystemFingerprint;
import com.belbeno.log.ILogSink;
import com.belbeno.log.PrintStreamLogSink;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.net.NetworkNode;
import com.belbeno.net.SessionEndpoint;
import com.belbeno.net.snmp.ISNMPHelper;
import com.belbeno.net.snmp.SNMPHelperFactory;
import com.belbeno.net.snmp.SNMPVariableBinding;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import jess.Rete;

import org.junit.Test;

public class BigIPSNMPFingerprinterTest
{
	/**
	 * Three scalar OIDs, plus the name and level columns of the module table; a row is formed by
	 * appending the same index suffix to both columns.
	 */
	private static final String VERSION = "1.3.6.1.4.1.3375.2.1.4.2.0";
	private static final String HOTFIX = "1.3.6.1.4.1.3375.2.1.9.3.1.0";
	private static final String PLATFORM = "1.3.6.1.4.1.3375.2.1.3.3.1.0";
	private static final String NAME = "1.3.6.1.4.1.3375.2.1.11.1.2.1.1";
	private static final String LEVEL = "1.3.6.1.4.1.3375.2.1.11.1.2.1.2";

	/**
	 * Device contents keyed by full OID; a get on an OID missing here answers null.
	 */
	private final Map<String, String> m_device = new TreeMap<>();
	private final Set<String> m_asked = new HashSet<>();
	private boolean m_fail;
	private SystemFingerprint m_fingerprint;
	private Configuration m_configuration;

	/** A device that answers from m_device, as the agent would. */
	private final SNMPHelperFactory m_factory = new SNMPHelperFactory()
	{
		@Override
		public ISNMPHelper createSNMPHelper(ICredentials credentials)
		{
			return new ISNMPHelper()
			{
				@Override
				public SNMPVariableBinding getValueForOid(ISessionEndpoint endpoint, String oid, ICredentials creds) throws IOException
				{
					// The OID is recorded before the failure check, so a failing device still
					// shows what was asked.
					m_asked.add(oid);
					if (m_fail)
						throw new IOException("timeout");
					return m_device.containsKey(oid) ? new SNMPVariableBinding(oid, m_device.get(oid)) : null;
				}

				@Override
				public Set<SNMPVariableBinding> walkOidRange(ISessionEndpoint endpoint, String oid, ICredentials creds)
				{
					m_asked.add(oid);
					Set<SNMPVariableBinding> bindings = new HashSet<>();
					m_device.forEach((key, value) -> {
						// The trailing dot limits matches to OIDs strictly below the walked one.
						// The walked OID itself is excluded, and so is a sibling that only shares
						// its digits, for example ...2.1.10 when walking ...2.1.1.
						if (key.startsWith(oid + "."))
							bindings.add(new SNMPVariableBinding(key, value));
					});
					return bindings;
				}
			};
		}
	};

	private boolean fingerprint()
	{
		ISessionEndpoint endpoint = new SessionEndpoint(new NetworkNode("127.0.0.1"), 161, 17);
		ILogSink log = PrintStreamLogSink.systemOutSink();
		JessDataCollector collector = new JessDataCollector(new Rete())
		{
			@Override
			public boolean saveSystemFingerprint(ISessionEndpoint ep, SystemFingerprint fingerprint, String source, ILogSink sink)
			{
				// Capture the argument, then delegate, so saving behaves exactly as in
				// JessDataCollector.
				m_fingerprint = fingerprint;
				return super.saveSystemFingerprint(ep, fingerprint, source, sink);
			}

			@Override
			public boolean saveSystemConfiguration(ISessionEndpoint ep, Configuration configuration, ILogSink sink)
			{
				m_configuration = configuration;
				return super.saveSystemConfiguration(ep, configuration, sink);
			}
		};
		return new BigIPSNMPFingerprinter(endpoint, new UserCredentials("admin", "public", null), m_factory, log)
			.fingerprintAndAssert("snmp", collector);
	}

	private void module(String index, String name, String level)
	{
		// A null argument leaves that cell out, which produces an incomplete row.
		if (name != null)
			m_device.put(NAME + index, name);
		if (level != null)
			m_device.put(LEVEL + index, level);
	}

	@Test
	public void bigipJob()
	{
		m_device.put(VERSION, "13.1.0");
		m_device.put(HOTFIX, "7");
		m_device.put(PLATFORM, "BIG-IP 4000");
		module(".3.108.116.109", "ltm", "3");
		module(".3.97.115.109", "asm", "2");
		assertTrue(fingerprint());
		// The hotfix becomes a fourth version part: 13.1.0 with hotfix 7 gives 13.1.0.7.
		assertEquals("13.1.0.7", m_fingerprint.getVersion().getVersionString());
		assertEquals("BIG-IP", m_fingerprint.getProduct());
		String configuration = m_configuration.toString();
		assertTrue(configuration, configuration.contains("model=BIG-IP 4000") && configuration.contains("ltm=true") && configuration.contains("asm=true"));
	}

	@Test
	public void onlyThreeNumberVersionsGoFurther()
	{
		for (String version : new String[] { "13.1", "13.1.0.1", "v13.1.0" })
		{
			m_device.put(VERSION, version);
			// Two parts, four parts and a leading letter are all refused. The same map is
			// overwritten on each pass.
			assertFalse(version, fingerprint());
		}
		assertNull(m_fingerprint);
		assertNull(m_configuration);
		// Only the version OID was asked for, so a refused version stops the fingerprinter before
		// any other request.
		assertEquals(Set.of(VERSION), m_asked);
	}

	@Test
	public void withoutHotfixAndPlatformTheVersionStandsAlone()
	{
		m_device.put(VERSION, "12.0.0");
		assertTrue(fingerprint());
		assertEquals("12.0.0", m_fingerprint.getVersion().getVersionString());
		// With no platform and no modules, the configuration is still saved, only empty.
		assertEquals("{}", m_configuration.toString());
	}

	@Test
	public void rowsAreJoinedByIndexAndOnlyCompleteRowsAboveLevelOneCount()
	{
		m_device.put(VERSION, "13.1.0");
		module(".3.108.116.109", "ltm", "2");
		module(".3.97.112.109", "apm", "1");
		module(".3.103.116.109", "gtm", null);
		module(".3.97.102.109", null, "3");
		assertTrue(fingerprint());
		// ltm at level 2 counts, while apm at level 1 does not. The gtm row lacks a level and the
		// level 3 row lacks a name, so only ltm remains.
		assertEquals("{ltm=true}", m_configuration.toString());
	}

	@Test
	public void nothingIsSavedWhenTheDeviceFails()
	{
		m_fail = true;
		// The first get throws, the call returns false, and neither the fingerprint nor the
		// configuration is saved.
		assertFalse(fingerprint());
		assertNull(m_fingerprint);
		assertNull(m_configuration);
	}
}
