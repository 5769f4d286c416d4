package com.belbeno.example;

import com.belbeno.auth.UserCredentials;
import com.belbeno.collector.framework.JessDataCollector;
import com.belbeno.fingerprint.Version;
import com.belbeno.fingerprint.system.IArchitectureConstants;
import com.belbeno.fingerprint.system.SystemFingerprint;
import com.belbeno.log.ILogSink;
import com.belbeno.log.PrintStreamLogSink;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.net.NetUtils;
import com.belbeno.net.NetworkNode;
import com.belbeno.net.SessionEndpoint;
import com.belbeno.plugin.auth.f5.BigIPSNMPFingerprinter;
import com.belbeno.plugin.auth.windows.WindowsFileTimeDate;
import com.belbeno.plugin.cpe.FingerprintCPEMatcher;

import java.util.Arrays;

import jess.Rete;

/**
 * The start: does the scan engine's part for one job and prints what the job returned; what a job
 * saves is printed by the stand-in data collector.
 *
 * Scan &lt;job&gt; &lt;address[:port]&gt; &lt;user&gt; &lt;password&gt; [job arguments...]
 */
public class Scan
{
	private static final String USAGE = String.join(System.lineSeparator(),
		"usage: Scan <job> <address[:port]> <user> <password> [job arguments...]",
		"  Scan cpe <vendor> <product> <version> <cpe-id>",
		"  Scan filetime <16 hex digits, file order>",
		"  Scan bigip <address:port> <user> <community>");

	public static void main(String[] args) throws Exception
	{
		String job = args.length > 0 ? args[0] : "";
		String[] rest = args.length > 0 ? Arrays.copyOfRange(args, 1, args.length) : args;
		switch (job)
		{
			case "cpe":
			{
				need(rest, 4);
				SystemFingerprint system = new SystemFingerprint(1.0, rest[0], rest[1], "Operating System", rest[1],
					IArchitectureConstants.UNKNOWN, new Version(rest[2]));
				System.out.println(FingerprintCPEMatcher.matches(system, rest[3]));
				break;
			}
			case "filetime":
			{
				need(rest, 1);
				if (!rest[0].matches("([0-9A-Fa-f]{2})*"))
					usage();
				byte[] filetime = new byte[rest[0].length() / 2];
				for (int i = 0; i < filetime.length; i++)
					filetime[i] = (byte) Integer.parseInt(rest[0].substring(2 * i, 2 * i + 2), 16);
				try
				{
					System.out.println(new WindowsFileTimeDate(filetime).toInstant());
				}
				catch (IllegalArgumentException e)
				{
					System.out.println(e.getMessage());
				}
				break;
			}
			case "bigip":
			{
				need(rest, 3);
				ISessionEndpoint endpoint = endpoint(rest[0], 161, 17);
				UserCredentials credentials = new UserCredentials(rest[1], rest[2], null);
				System.out.println(new BigIPSNMPFingerprinter(endpoint, credentials, LOG).fingerprintAndAssert("snmp", new JessDataCollector(new Rete())));
				break;
			}
			default:
				usage();
		}
	}

	private static final ILogSink LOG = PrintStreamLogSink.systemOutSink();

	/** address[:port] with an IP protocol number (6 TCP, 17 UDP). */
	private static ISessionEndpoint endpoint(String addressAndPort, int defaultPort, int protocol)
	{
		int colon = addressAndPort.lastIndexOf(':');
		String address = colon < 0 ? addressAndPort : addressAndPort.substring(0, colon);
		int port = colon < 0 ? defaultPort : Integer.parseInt(addressAndPort.substring(colon + 1));
		return new SessionEndpoint(new NetworkNode(NetUtils.parseAddress(address)), port, protocol);
	}

	private static void need(String[] args, int count)
	{
		if (args.length != count)
			usage();
	}

	private static void usage()
	{
		System.err.println(USAGE);
		System.exit(2);
	}
}
