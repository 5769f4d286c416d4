/*
 * Runs one named fingerprinting job against a target given on the command line and prints what the
 * job returns; the tests call main and capture standard output. run picks the job by its first
 * argument, and Windows jobs first call windows, which opens a CIFS connection and fills the
 * static node, collector, registry and file-system fields. Unix jobs call ssh instead, which fills
 * the static endpoint, shell and collector fields, and the job then reads whichever fields were
 * filled. For these jobs the address, user and password come first, so job arguments start at
 * rest[3]. A wrong argument count prints the usage and ends the JVM with status 2.
 */
package com.belbeno.example;

import com.belbeno.auth.UserCredentials;
import com.belbeno.collector.framework.JessDataCollector;
import com.belbeno.fingerprint.Version;
import com.belbeno.fingerprint.software.SoftwareFingerprint;
import com.belbeno.iservices.plugin.oval.windows.SharedResourceSecurityDescriptorService;
import com.belbeno.fingerprint.system.IArchitectureConstants;
import com.belbeno.fingerprint.system.SystemFingerprint;
import com.belbeno.log.ILogSink;
import com.belbeno.log.PrintStreamLogSink;
import com.belbeno.auth.ICredentials;
import com.belbeno.net.INetworkNode;
import com.belbeno.net.IService;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.net.NetUtils;
import com.belbeno.net.NetworkNode;
import com.belbeno.net.SessionEndpoint;
import com.belbeno.net.cifs.CifsConnection;
import com.belbeno.net.cifs.CifsRegistry;
import com.belbeno.net.cifs.CifsSearchableFileSystem;
import com.belbeno.net.cifs.CifsShare;
import com.belbeno.net.cifs.CifsVersioningFileSystem;
import com.belbeno.net.IRemoteExecutionService;
import com.belbeno.net.ssh.SSHClient;
import com.belbeno.net.ssh.SSHRemoteExecutionService;
import com.belbeno.net.wmi.WMIQueryLanguageService;
import com.belbeno.net.wmi.WMISession;
import com.belbeno.net.wmi.exception.WMIException;
import com.belbeno.plugin.auth.adobe.AdobeAcrobatVersionFingerprinter;
import com.belbeno.plugin.auth.apple.AppleMacOSXSecurityUpdateFingerprinter;
import com.belbeno.plugin.auth.jboss.JBossEAPAuthenticatedFingerprinterUnix;
import com.belbeno.plugin.auth.moodle.MoodleUnixFingerprinter;
import com.belbeno.plugin.auth.weblogic.WebLogicAuthenticatedFingerprinterUnix;
import com.belbeno.plugin.ibmsoftware.IBMSoftwareEnumeration;
import com.belbeno.plugin.vmware.VMwarePlayerFingerprinter;
import com.belbeno.plugin.auth.adobe.AdobeFlashActiveXFingerprinter;
import com.belbeno.plugin.auth.adobe.AdobeFlashMozillaFingerprinter;
import com.belbeno.plugin.auth.adobe.WindowsChromeAdobeFlashVersionFingerprinter;
import com.belbeno.plugin.auth.cisco.webex.FirefoxWebExPluginFingerprinter;
import com.belbeno.plugin.auth.cisco.webex.WindowsChromeWebExFingerprinter;
import com.belbeno.plugin.auth.docker.DockerFingerprinterWindows;
import com.belbeno.plugin.auth.edge.MicrosoftEdgeFingerprinter;
import com.belbeno.plugin.auth.f5.BigIPSNMPFingerprinter;
import com.belbeno.plugin.auth.hp.HPSystemsInsightManagerRegistryFingerprinter;
import com.belbeno.plugin.auth.mozilla.MozillaFingerprinter;
import com.belbeno.plugin.auth.mssql.MicrosoftSQLFingerprinter;
import com.belbeno.plugin.auth.office.OfficeFingerprinter;
import com.belbeno.plugin.auth.sharepoint.SharePointRegistryFingerprinter;
import com.belbeno.plugin.auth.windows.WindowsFileTimeDate;
import com.belbeno.plugin.auth.wmi.WMIUserQuery;
import com.belbeno.plugin.auth.windows.antivirus.KasperskyEndpointSecurityCollector;
import com.belbeno.plugin.auth.windows.helpers.IMEHelper;
import com.belbeno.plugin.auth.windows.helpers.WindowsProcessHelper;
import com.belbeno.plugin.auth.windows.helpers.WindowsShareSecurityDescriptorsHelper;
import com.belbeno.plugin.auth.windows.helpers.WindowsUserGroupMapper;
import com.belbeno.plugin.auth.windows.serviceController.WindowsServiceControlManager;
import com.belbeno.plugin.auth.windows.windows10.BashOnUbuntuOnWindowsFingerprinter;
import com.belbeno.windows.workflow.ServiceControlManager;
import com.belbeno.winacl.SIDParseException;
import com.belbeno.winreg.RegistryException;
import com.belbeno.plugin.cpe.FingerprintCPEMatcher;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import jess.Rete;

/**
 * The start: does the scan engine's part for one job and prints what the job returned; what a job
 * saves is printed by the stand-in data collector.
 *
 * Scan &lt;job&gt; &lt;address[:port]&gt; &lt;user&gt; &lt;password&gt; [job arguments...]
 */
public class Scan
{
	/**
	 * One line per job or job family, joined with the platform's line separator; usage() writes it
	 * to standard error, so output captured from System.out never holds it.
	 */
	private static final String USAGE = String.join(System.lineSeparator(),
		"usage: Scan <job> <address[:port]> <user> <password> [job arguments...]",
		"  Scan cpe <vendor> <product> <version> <cpe-id>",
		"  Scan filetime <16 hex digits, file order>",
		"  Scan bigip <address:port> <user> <community>",
		"  Windows target (<belbeno.targets>/<address>/): Scan <job> <address> <user> <password> ...",
		"    flash-activex <system32 dir> <syswow64 dir> | flash-mozilla | acrobat <uninstall key>",
		"    docker <display name> <display version> | hpsim | mssql | office <name pattern> [<negative pattern>]",
		"    sharepoint <common files dir> | kaspersky | ime | processes | bash-on-windows | start-services",
		"    group-members | share-access <share> <SID> | processes-wmi | local-admin <account>",
		"    chrome-flash <sid> <system drive> <OS product> <Chrome uninstall string> | webex-firefox <user folder>",
		"    webex-chrome <sid> <user folder> | edge <system root> | mozilla <display name> <version> <install location>",
		"  Unix target over SSH: Scan <job> <address:port> <user> <password> ...",
		"    jboss | weblogic | moodle | imcl [<dir>...] | vmware | macos-updates");

	/**
	 * The listed exceptions become one "failed: ..." line on standard output, where a caller
	 * capturing the output can see it; any other exception leaves main. A non-numeric port raises
	 * NumberFormatException, which is an IllegalArgumentException and is caught here too.
	 */
	public static void main(String[] args) throws Exception
	{
		try
		{
			run(args);
		}
		catch (IOException | IllegalArgumentException | ParseException | RegistryException | SIDParseException | WMIException e)
		{
			System.out.println("failed: " + e);
		}
	}

	/**
	 * Dispatches on the job name; each case checks the argument count through need, windows or ssh
	 * before it indexes rest, so every rest index it reads exists.
	 */
	private static void run(String[] args) throws Exception
	{
		// Set first because endpoint, ssh, windows and the jobs all pass LOG on.
		LOG = PrintStreamLogSink.systemOutSink();
		// With no arguments the job is the empty string, which falls to default and prints the
		// usage.
		String job = args.length > 0 ? args[0] : "";
		String[] rest = args.length > 0 ? Arrays.copyOfRange(args, 1, args.length) : args;
		switch (job)
		{
			case "cpe":
			{
				// Needs no target: a system fingerprint with unknown architecture is built from
				// vendor, product and version, with rest[1] passed in two positions, and matched
				// against the CPE id in rest[3].
				need(rest, 4);
				SystemFingerprint system = new SystemFingerprint(1.0, rest[0], rest[1], "Operating System", rest[1],
					IArchitectureConstants.UNKNOWN, new Version(rest[2]));
				System.out.println(FingerprintCPEMatcher.matches(system, rest[3]));
				break;
			}
			case "filetime":
			{
				need(rest, 1);
				// Only whole pairs of hex digits pass, so "0A1" prints the usage; the empty string
				// also matches and yields a zero-length array.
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
				// SNMP: port 161 over UDP (protocol 17) unless the address carries its own port.
				ISessionEndpoint endpoint = endpoint(rest[0], 161, 17);
				// The community string goes in the password position of the credentials.
				UserCredentials credentials = new UserCredentials(rest[1], rest[2], null);
				System.out.println(new BigIPSNMPFingerprinter(endpoint, credentials, LOG).fingerprintAndAssert("snmp", new JessDataCollector(new Rete())));
				break;
			}
			case "flash-activex":
				windows(rest, 2);
				// Here rest[3] and rest[4] are the system32 and syswow64 folders.
				new AdobeFlashActiveXFingerprinter(s_node, s_registry, "registry", s_files, s_versions, "file version", rest[3], rest[4], s_collector, LOG).fingerprint();
				break;
			case "flash-mozilla":
				windows(rest, 0);
				new AdobeFlashMozillaFingerprinter(s_node, s_registry, "registry", s_collector, LOG).fingerprint();
				break;
			case "acrobat":
				windows(rest, 1);
				System.out.println(new AdobeAcrobatVersionFingerprinter(s_registry, s_files, s_versions, "file version", rest[3], LOG).getVersion());
				break;
			case "docker":
				windows(rest, 2);
				System.out.println(new DockerFingerprinterWindows(s_node, s_collector, s_registry, "registry", LOG, rest[3], rest[4]).fingerprint());
				break;
			case "hpsim":
				windows(rest, 0);
				System.out.println(HPSystemsInsightManagerRegistryFingerprinter.getInstance().fingerprintAndAssert(s_collector, s_registry, List.of(s_files), LOG, s_node, "registry"));
				break;
			case "mssql":
				windows(rest, 0);
				System.out.println(new MicrosoftSQLFingerprinter(s_registry, s_node, "registry", LOG, s_collector).fingerprint());
				break;
			case "office":
				// Takes one or two job arguments: with exactly five entries the negative pattern
				// is rest[4], with four null is passed, and any other length fails in need.
				windows(rest, rest.length == 5 ? 2 : 1);
				System.out.println(new OfficeFingerprinter().fingerprintAndAssert(s_collector, s_registry, LOG, s_node, "registry", rest[3], rest.length > 4 ? rest[4] : null));
				break;
			case "sharepoint":
				windows(rest, 1);
				System.out.println(SharePointRegistryFingerprinter.fingerprintAndAssert(s_collector, s_registry, LOG, s_node, "registry", s_versions, rest[3]));
				break;
			case "kaspersky":
			{
				windows(rest, 0);
				// Printed both as the raw number and as a Date, which reads it as milliseconds
				// since the epoch.
				long updated = KasperskyEndpointSecurityCollector.getUpdateTimestamp(s_registry, s_files);
				System.out.println(updated + " (" + new Date(updated) + ")");
				break;
			}
			case "ime":
				windows(rest, 0);
				System.out.println(IMEHelper.getFingerprints(s_registry, LOG));
				break;
			case "processes":
				windows(rest, 0);
				System.out.println(WindowsProcessHelper.list(s_registry));
				break;
			case "bash-on-windows":
				windows(rest, 0);
				System.out.println(new BashOnUbuntuOnWindowsFingerprinter(s_node, s_registry, "registry", s_files, s_collector, LOG).assertFingerprint());
				break;
			case "start-services":
			{
				// Counts the arguments itself instead of calling windows: this job reaches the
				// target through the endpoint and collector built below, on port 445 over TCP.
				need(rest, 3);
				ISessionEndpoint endpoint = endpoint(rest[0], 445, 6);
				// A mutable list holding the one credential, which the collector below returns for
				// every endpoint and service asked about.
				List<ICredentials> credentials = new ArrayList<>(List.of(new UserCredentials(rest[1], rest[2], null)));
				// Filled by the collector below with each node service the job creates, so the
				// loop after the job can close them all.
				List<IService> nodeServices = new ArrayList<>();
				JessDataCollector collector = new JessDataCollector(new Rete())
				{
					@Override
					public List<ICredentials> getCredentialsForEndpointService(ISessionEndpoint ep, String service, ILogSink log)
					{
						return credentials;
					}

					@Override
					public boolean createNodeService(ISessionEndpoint ep, IService service, String name, ILogSink log)
					{
						// Records the service, then keeps the normal behaviour by calling the
						// superclass and returning its result.
						nodeServices.add(service);
						return super.createNodeService(ep, service, name, log);
					}
				};
				new WindowsServiceControlManager(collector, () -> () -> true, new ServiceControlManager(LOG), endpoint, LOG).tryStartWindowsServices();
				// the scan is over: the engine closes the node services it holds
				for (IService service : nodeServices)
					service.close();
				break;
			}
			case "group-members":
			{
				windows(rest, 0);
				// Groups print in the map's iteration order; each group's members become strings
				// sorted by a TreeSet, which also drops duplicate strings.
				WindowsUserGroupMapper.mapWindowsGroupMembers(s_connection).forEach((group, users) -> System.out.println(group + ": "
					+ new TreeSet<>(users.stream().map(Object::toString).collect(Collectors.toList()))));
				break;
			}
			case "share-access":
			{
				windows(rest, 2);
				// rest[3] names the share and rest[4] is the SID whose entry is looked up.
				WindowsShareSecurityDescriptorsHelper helper = new WindowsShareSecurityDescriptorsHelper(new SharedResourceSecurityDescriptorService(s_connection),
					new CifsShare(rest[3]), rest[4], LOG);
				boolean found = helper.getACEEntry();
				// Read and write access are queried only when an entry was found; otherwise just
				// "entry: false" is printed.
				System.out.println("entry: " + found + (found ? ", read: " + helper.hasReadAccess() + ", write: " + helper.hasWriteAccess() : ""));
				break;
			}
			case "processes-wmi":
				need(rest, 3);
				// WMI jobs need no CIFS connection: address, user and password go straight into
				// the session, with null in its second position.
				System.out.println(WindowsProcessHelper.list(new WMIQueryLanguageService(new WMISession(rest[0], null, rest[1], rest[2]))));
				break;
			case "local-admin":
				need(rest, 4);
				System.out.println(new WMIUserQuery().isUserMemberOfLocalAdminGroup(new WMIQueryLanguageService(new WMISession(rest[0], null, rest[1], rest[2])), rest[3]));
				break;
			case "chrome-flash":
			{
				windows(rest, 4);
				// what the engine did in an earlier step: Chrome with its uninstall string, and the system
				Matcher installed = Pattern.compile("\\\\(\\d+(?:\\.\\d+)+)\\\\Installer\\\\").matcher(rest[6]);
				SoftwareFingerprint chrome = new SoftwareFingerprint(1.0, "Google", "Internet Client", "Chrome", "Chrome", installed.find() ? new Version(installed.group(1)) : null);
				// Saved to the collector before the fingerprinter runs, with the whole uninstall
				// string as the uninstallString property.
				s_collector.saveSoftwareFingerprint(s_node, chrome, "registry", LOG);
				s_collector.saveSoftwareProperty(s_node, chrome, "uninstallString", rest[6], LOG);
				// rest[5] becomes the system's product, with unknown architecture and no version.
				SystemFingerprint system = new SystemFingerprint(1.0, "Microsoft", "Windows", "General", rest[5], IArchitectureConstants.UNKNOWN, null);
				// rest[4] is the system drive, and rest[3], handed to assertFingerprint, is the
				// user's SID.
				System.out.println(new WindowsChromeAdobeFlashVersionFingerprinter(s_node, s_registry, "file", chrome, system, rest[4], List.of(s_files), s_files, s_collector, LOG)
					.assertFingerprint(rest[3]));
				break;
			}
			case "webex-firefox":
				windows(rest, 1);
				new FirefoxWebExPluginFingerprinter(s_node, s_files, s_collector, LOG, "file").assertFingerprint(rest[3]);
				break;
			case "webex-chrome":
				windows(rest, 2);
				new WindowsChromeWebExFingerprinter(s_node, s_files, s_files, "file", s_collector, LOG).fingerprint(rest[3], rest[4]);
				break;
			case "edge":
				windows(rest, 1);
				System.out.println(MicrosoftEdgeFingerprinter.getInstance().getFingerprint(rest[3], s_files, "file", s_collector, s_node, LOG));
				break;
			case "mozilla":
				windows(rest, 3);
				System.out.println(new MozillaFingerprinter(s_node, s_collector, s_files, "registry", LOG).fingerprint(rest[3], rest[4], rest[5]));
				break;
			case "jboss":
				ssh(rest, 0);
				System.out.println(new JBossEAPAuthenticatedFingerprinterUnix(s_shell, s_endpoint, LOG, s_collector, "ssh", null).fingerprintAndAssert());
				break;
			case "weblogic":
				ssh(rest, 0);
				System.out.println(new WebLogicAuthenticatedFingerprinterUnix(s_shell, s_endpoint, LOG, s_collector, "ssh", null).fingerprintAndAssert());
				break;
			case "moodle":
				ssh(rest, 0);
				System.out.println(new MoodleUnixFingerprinter(s_shell, s_endpoint, LOG, s_collector, "ssh", null).fingerprintAndAssert());
				break;
			case "imcl":
				// Every argument after the password is a directory, so the expected count is
				// whatever rest holds beyond the three connection arguments.
				ssh(rest, rest.length - 3);
				// Directories are rest[3] onward, copied into a mutable ArrayList; with none given
				// the list is empty.
				new IBMSoftwareEnumeration(s_shell, new ArrayList<>(Arrays.asList(rest).subList(3, rest.length)), s_collector, s_endpoint, "ssh", LOG).enumerateSoftware();
				break;
			case "vmware":
				ssh(rest, 0);
				System.out.println(VMwarePlayerFingerprinter.getFingerprints(s_shell, LOG));
				break;
			case "macos-updates":
				ssh(rest, 0);
				// Takes the node from the endpoint that ssh built.
				new AppleMacOSXSecurityUpdateFingerprinter(s_endpoint.getNetworkNode(), s_shell, s_collector, LOG, "ssh").assertMacOSSecurityUpdates();
				break;
			default:
				// Unknown job names, the empty one included, print the usage and exit.
				usage();
		}
	}

	/**
	 * Set only by ssh and read by the Unix jobs; they keep whatever the last ssh call left.
	 */
	private static ISessionEndpoint s_endpoint;
	private static IRemoteExecutionService s_shell;

	/** Opens an SSH session to &lt;address:port&gt; &lt;user&gt; &lt;password&gt; followed by the job's arguments. */
	private static void ssh(String[] args, int jobArgs) throws Exception
	{
		// Math.max turns the negative count imcl passes when rest is short into zero, so need then
		// demands exactly the three connection arguments.
		need(args, 3 + Math.max(0, jobArgs));
		// SSH: port 22 over TCP unless the address carries its own port.
		s_endpoint = endpoint(args[0], 22, 6);
		s_shell = new SSHRemoteExecutionService(new SSHClient(s_endpoint, new UserCredentials(args[1], args[2], null), false, LOG));
		// A new collector per connection, replacing any one left by an earlier windows or ssh
		// call.
		s_collector = new JessDataCollector(new Rete());
	}

	/**
	 * Filled together by windows and read by the Windows jobs; s_collector is also replaced by
	 * ssh.
	 */
	private static CifsConnection s_connection;
	private static INetworkNode s_node;
	private static JessDataCollector s_collector;
	private static CifsRegistry s_registry;
	private static CifsSearchableFileSystem s_files;
	private static CifsVersioningFileSystem s_versions;

	/** Connects to the Windows target &lt;address&gt; &lt;user&gt; &lt;password&gt; followed by the job's arguments. */
	private static void windows(String[] args, int jobArgs) throws Exception
	{
		// An exact count of three connection arguments plus the job's own, so surplus arguments
		// print the usage too.
		need(args, 3 + jobArgs);
		CifsConnection connection = CifsConnection.connect(args[0], null, args[1], args[2]);
		s_connection = connection;
		// The node is built from the whole first argument, so a Windows address takes no port
		// here.
		s_node = new NetworkNode(NetUtils.parseAddress(args[0]));
		s_collector = new JessDataCollector(new Rete());
		s_registry = new CifsRegistry(connection);
		s_files = new CifsSearchableFileSystem(connection);
		// Registry, searchable file system and versioning file system all use the one connection,
		// the versioning one also reading through s_files.
		s_versions = new CifsVersioningFileSystem(connection, s_files);
	}

	private static ILogSink LOG;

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
		// The count must match exactly; fewer or more arguments both end in the usage.
		if (args.length != count)
			usage();
	}

	private static void usage()
	{
		System.err.println(USAGE);
		// Ends the JVM with status 2, so no code after a usage() call runs.
		System.exit(2);
	}
}
