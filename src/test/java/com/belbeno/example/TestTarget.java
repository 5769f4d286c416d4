/*
 * Supplies the tests' Windows target, the shared one or one built in a temporary folder for a
 * single test, plus a collector that keeps what is saved. root lays out one host folder named
 * after ADDRESS holding a file, and withRegistry points the belbeno.targets property at such a
 * root only while connecting.
 */
package com.belbeno.example;

import com.belbeno.collector.framework.JessDataCollector;
import com.belbeno.fingerprint.software.SoftwareFingerprint;
import com.belbeno.fingerprint.system.ISystemPatch;
import com.belbeno.log.ILogSink;
import com.belbeno.net.INetworkNode;
import com.belbeno.net.NetworkNode;
import com.belbeno.net.cifs.CifsConnection;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jess.Rete;

import org.junit.rules.TemporaryFolder;

/** The tests' Windows targets: the shared one under src/test/resources/targets, or one of a test's own. */
public final class TestTarget
{
	public static final String ADDRESS = "127.0.0.1";
	/**
	 * The node the tests pass to plug-ins, for the same loopback address every target uses.
	 */
	public static final INetworkNode NODE = new NetworkNode(ADDRESS);

	public static CifsConnection shared() throws IOException
	{
		return CifsConnection.connect(ADDRESS, null, "admin", "secret");
	}

	/** The root of targets of the test's own, whose one target holds a file with the lines given. */
	public static File root(TemporaryFolder temporary, String fileName, String... lines) throws IOException
	{
		File root = temporary.newFolder();
		File host = new File(root, ADDRESS);
		host.mkdir();
		// Lines are joined with \n and end with one, written as UTF-8.
		Files.write(new File(host, fileName).toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		return root;
	}

	/** A target of the test's own whose registry.reg holds the lines given. */
	public static CifsConnection withRegistry(TemporaryFolder temporary, String... registryLines) throws IOException
	{
		// The editor's header line is put in front of the given lines, so a test lists registry
		// entries only.
		File root = root(temporary, "registry.reg", "Windows Registry Editor Version 5.00\n" + String.join("\n", registryLines));
		String shared = System.getProperty("belbeno.targets");
		// The property is switched only around connect; finally puts back the value read before,
		// so later connections reach the shared target again.
		System.setProperty("belbeno.targets", root.getPath());
		try
		{
			return CifsConnection.connect(ADDRESS, null, "admin", "secret");
		}
		finally
		{
			System.setProperty("belbeno.targets", shared);
		}
	}

	/** A collector that also keeps each software fingerprint saved, as text. */
	public static final class Findings extends JessDataCollector
	{
		public final List<String> fingerprints = new ArrayList<>();
		public final List<String> properties = new ArrayList<>();
		public final List<String> patches = new ArrayList<>();

		public Findings()
		{
			super(new Rete());
		}

		@Override
		public boolean saveSoftwareFingerprint(INetworkNode node, SoftwareFingerprint fingerprint, String source, ILogSink log)
		{
			// Each override records a text form first, then calls the superclass so the normal
			// collector still runs, and returns its result.
			fingerprints.add(fingerprint.toString());
			return super.saveSoftwareFingerprint(node, fingerprint, source, log);
		}

		@Override
		public boolean saveSoftwareProperty(INetworkNode node, SoftwareFingerprint fingerprint, String name, String value, ILogSink log)
		{
			properties.add(name + "=" + value);
			return super.saveSoftwareProperty(node, fingerprint, name, value, log);
		}

		@Override
		public boolean saveSystemPatch(INetworkNode node, ISystemPatch patch, ILogSink log)
		{
			patches.add(patch.getId() + " " + patch.getDescription());
			return super.saveSystemPatch(node, patch, log);
		}
	}

	private TestTarget()
	{
	}
}
