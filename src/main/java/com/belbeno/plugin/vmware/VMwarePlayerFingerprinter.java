package com.belbeno.plugin.vmware;

import com.google.common.collect.ImmutableMap;
import com.belbeno.fingerprint.software.ISoftwareFingerprint;
import com.belbeno.io.LineInputStream;
import com.belbeno.lang.Pair;
import com.belbeno.log.ILogSink;
import com.belbeno.net.IRemoteExecutionService;
import com.belbeno.net.unix.UnixUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * VMware Player/Workstation fingerprinter
 */
public class VMwarePlayerFingerprinter {

	
	
	////////////////////////////////////////////////////////////////////////////
	// Public methods
	
	/**
	 * Fingerprints any VMWare Player/Workstation installations on the remote system being queried by
	 * the plugin. If none are found, the resulting list will be empty.
	 * 
	 * @param service Service for running remote operations
	 * @param sink Sink for logging messages
	 * @return A list of zero or more VMware Player/Workstation fingerprints
	 * @throws IllegalArgumentException if either argument is null
	 */
	public static List<ISoftwareFingerprint> getFingerprints(IRemoteExecutionService service, ILogSink sink)
					throws IllegalArgumentException {
		// Validate arguments
		if (null == service) {
			// Only these two argument checks escape to the caller; IllegalArgumentExceptions
			// raised inside the try are logged.
			throw new IllegalArgumentException("service cannot be null");
		}
		
		if (null == sink) {
			throw new IllegalArgumentException("sink cannot be null");
		}
		
		// Initial capacity for one Player and one Workstation fingerprint
		List<ISoftwareFingerprint> fingerprints = new ArrayList<ISoftwareFingerprint>(2);
		
		// Every IOException or IllegalArgumentException below is logged, not thrown. The caller
		// gets whichever list was last assigned, which may be empty.
		try {
			String playerPath = getScriptPath(service, VMPLAYER);
			String workstationPath = getScriptPath(service, VMWARE);
			
			// Are we looking at a system with VMware Player/Workstation installed?
			if ((null == playerPath) && (null == workstationPath)) {
				return fingerprints;
			}
			// Yes, we are.
			
			
			// Figure out the ETCDIR
			String etcDir = getEtcDir(service, sink);
			
			// Are we looking at a modern VMware installation?
			fingerprints = findModernVMwareInstallations(service, sink, etcDir);
			// Modern results take precedence; the legacy search runs only when the config file
			// yields neither version.
			if (fingerprints.size() > 0) {
				return fingerprints;
			}
			// Nope, let's try for a legacy installation
			
			
			// Make a last-ditch effort to find any legacy installed versions
			fingerprints = findLegacyVMwareInstallations(service, sink, etcDir);
			if (fingerprints.size() > 0) {
				return fingerprints;
			}
			// Nope, we can tell we have Player or Workstation installed, but can't tell which version
			
			sink.log(524288L, "VMware Player or Workstation is installed, but could not determine versions");
			// Reached only when both searches came back empty. This adds versionless fingerprints
			// for each script that was found on the path.
			if (null != playerPath) {
				fingerprints.add(VMwareUtils.makeFingerprint("Player", null));
			}
			if (null != workstationPath) {
				fingerprints.add(VMwareUtils.makeFingerprint("Workstation", null));
			}
			
		} catch (IOException | IllegalArgumentException e) {
			sink.log(131072L, "Unable to fingerprint VMware Player/Workstation versions: " + e);
		}
		
		
		return fingerprints;
	} // end getFingerprints
	
	
	
	////////////////////////////////////////////////////////////////////////////
	// Helper methods
	
	/**
	 * Finds all modern VMWare Player/Workstation installations, using the versions in the ETCDIR
	 * config file.
	 * 
	 * @param service Service used to run remote commands
	 * @param sink Sink for logging messages
	 * @param etcDir The VMware configuration directory
	 * @return A list of VMWare Player/Workstation fingerprints. The list will be empty if nothing
	 * is found.
	 * @throws IOException if there's a problem running a remote command
	 */
	protected static List<ISoftwareFingerprint> findModernVMwareInstallations(IRemoteExecutionService service,
					ILogSink sink, String etcDir) throws IOException {
		List<ISoftwareFingerprint> fingerprints = new ArrayList<ISoftwareFingerprint>(2);
		
		// With the default ETCDIR this builds "/etc/vmware//config"; Unix treats the doubled slash
		// as one.
		Pair<String, String> versions = getPlayerAndWorkstationVersionsFromConfig(service, 
						etcDir + "/config");
		// Player and Workstation are checked independently, so both may be reported.
		if (versions.getA() != null) {
			fingerprints.add(VMwareUtils.makeFingerprint("Player", versions.getA()));
		}
		if (versions.getB() != null) {
			fingerprints.add(VMwareUtils.makeFingerprint("Workstation", versions.getB()));
		}
		
		return fingerprints;
	} // end findModernVMwareInstallations


	/**
	 * Finds all legacy VMWare Player/Workstation installations, using the build numbers in the
	 * VMware binaries.
	 * 
	 * @param service Service used to run remote commands
	 * @param sink Sink for logging messages
	 * @param etcDir The VMware configuration directory
	 * @return A list of VMWare Player/Workstation fingerprints. The list will be empty if nothing
	 * is found.
	 * @throws IOException if there's a problem running a remote command
	 * @throws IllegalArgumentException if the LIBDIR found is not a valid directory
	 */
	protected static List<ISoftwareFingerprint> findLegacyVMwareInstallations(IRemoteExecutionService service,
					ILogSink sink, String etcDir) throws IOException, IllegalArgumentException {
		List<ISoftwareFingerprint> fingerprints = new ArrayList<ISoftwareFingerprint>(2);
		
		// Get the LIBDIR from the list of locations, if present
		String libdir = getLibDirFromFile(service, etcDir + "/" + LOCATIONS_FILE);
		if (null == libdir) {
			// Try to get the LIBDIR from the bootstrap file, which holds the parent directory
			libdir = getLibDirFromFile(service, etcDir + "/" + BOOTSTRAP_FILE);
			if (null != libdir) {
				// The bootstrap file holds the parent directory, so "/usr/lib" becomes
				// "/usr/lib/vmware".
				libdir += "/vmware";
			}
		}
		
		// We give up
		if (null == libdir) {
			return fingerprints;
		}
		
		// Figure out which Player version is installed
		for (Integer i : getBuildNumbers(service, makeStringsCommand(libdir, VMPLAYER), sink)) {
			// The two tables share many build numbers (328052 is Player 2.5.5 but Workstation
			// 6.5.5), so each binary's numbers must be looked up only in its own table.
			String ver = legacyPlayerVersions.get(i);
			if (null != ver) {
				fingerprints.add(VMwareUtils.makeFingerprint("Player", ver));
			} else {
				sink.log(131072L, "Unknown VMware Player build number: " + i);
			}
		}
		
		// Figure out which Workstation version is installed
		for (Integer i : getBuildNumbers(service, makeStringsCommand(libdir, VMWARE), sink)) {
			String ver = legacyWorkstationVersions.get(i);
			if (null != ver) {
				fingerprints.add(VMwareUtils.makeFingerprint("Workstation", ver));
			} else {
				sink.log(131072L, "Unknown VMware Workstation build number: " + i);
			}
		}
		
		return fingerprints;
	} // end findLegacyVMwareInstallations
	
	
	
	/**
	 * Retrieves the ETCDIR value for VMware Workstation/Player. Logs a message and falls back to
	 * the default if it is unable to determine the value.
	 * 
	 * @param service Service used to run the remote commands
	 * @param sink Sink for logging messages
	 * @return The path to the directory containing the VMwarePlayer configuration files, or the
	 * default directory if unknown
	 */
	protected static String getEtcDir(IRemoteExecutionService service, ILogSink sink) throws IOException	{
		// Try the Workstation script first, then the Player script
		String etcDir = getEtcDir(service, VMWARE);
		if (null == etcDir) {
			etcDir = getEtcDir(service, VMPLAYER);
			if	(null == etcDir) {
				// The default is used without checking that it exists; a missing directory just
				// makes later greps return nothing.
				sink.log(1048576L, "Could not determine ETCDIR; trying default: " + DEFAULT_ETCDIR);
				etcDir = DEFAULT_ETCDIR;
			}
		}
		return etcDir;
	} // end getEtcDir
	
	
	/**
	 * Retrieves the ETCDIR value for the specified VMware installation (VMware Workstation or Player).
	 * 
	 * @param service Service used to run the remote commands
	 * @param name Either VMWARE or VMPLAYER, representing the name of the script to query. The 
	 * installation of this script is what is fingerprinted.
	 * @return The path to the directory containing the VMwarePlayer configuration files, or null if
	 * unknown
	 * @throws IOException
	 */
	protected static String getEtcDir(IRemoteExecutionService service, String name) throws IOException {
		
		String scriptPath = getScriptPath(service, name);
		if (scriptPath == null) {
			return null;
		}
		
		// Try and pull the ETCDIR variable from the VMware script
		Map<ConfigValue, Matcher> inputs = new HashMap<ConfigValue, Matcher>(1);
		// A matcher on an empty string is a reusable placeholder; it is reset to each output line
		// before use.
		inputs.put(ConfigValue.ETCDIR, REGEX_ETCDIR.matcher(""));
		Map<ConfigValue, String> etcDirs = getValuesFromCommand(service, inputs,
						CMD_GREP_ETCDIR + shellQuote(scriptPath));

		return etcDirs.get(ConfigValue.ETCDIR);
	} // end getEtcDir
	
	
	/**
	 * Retrieves the absolute path to the specified VMware script. If the script doesn't exist, null
	 * will be returned.
	 * 
	 * @param service The service for executing remote commands
	 * @param name The VMware script to get the path for. Must either be VMWARE or VMPLAYER.
	 * @return The path to the specified VMware script, or null if it's not installed
	 * @throws IOException
	 */
	protected static String getScriptPath(IRemoteExecutionService service, String name) throws IOException {
		String scriptPath = null;
		
		// Only the first line of output is read, which is the resolved path; no output gives null.
		try (LineInputStream stream = UnixUtils.execCommand(service, CMD_FIND_SCRIPT + name, 1, -1)) {
			scriptPath = (null == stream) ? null : stream.readLine("US-ASCII");
		}

		return scriptPath;
	} // getScriptPath
	
	
	/**
	 * Wraps the given value in single quotes so that the shell treats it as one literal argument.
	 * 
	 * @param value The value to quote
	 * @return The quoted value
	 */
	private static String shellQuote(String value) {
		// Each embedded quote closes the string, adds an escaped quote and reopens it: O'x becomes
		// 'O'\''x'.
		return "'" + value.replace("'", "'\\''") + "'";
	} // end shellQuote
	

	/**
	 * Returns the LIBDIR path from the specified file, or null if it wasn't found.
	 * 
	 * @param service
	 * @param file
	 * @return The path, or null if not found
	 * @throws IOException
	 */
	protected static String getLibDirFromFile(IRemoteExecutionService service, String file)
					throws IOException {
		Map<ConfigValue, Matcher> inputs = new HashMap<ConfigValue, Matcher>(1);
		inputs.put(ConfigValue.LIBDIR, REGEX_LIBDIR.matcher(""));
		Map<ConfigValue, String> libDirs = getValuesFromCommand(service, inputs,
						CMD_GREP_LIBDIR + file);

		return libDirs.get(ConfigValue.LIBDIR);
	} // end getLibDirFromFile
	
	
	/**
	 * Returns the values for {@code player.product.version} (VMware Player) and 
	 * {@code workstation.product.version} (VMware Workstation) from the specified ETCDIR config file.
	 * 
	 * @param service
	 * @param file
	 * @return A pair of values for VMware Player and VMware Workstation, respectively. If either
	 * value wasn't present, it will be null
	 * @throws IOException
	 */
	protected static Pair<String, String> getPlayerAndWorkstationVersionsFromConfig(
					IRemoteExecutionService service, String file) throws IOException {
		Map<ConfigValue, Matcher> inputs = new HashMap<ConfigValue, Matcher>(2);
		inputs.put(ConfigValue.PLAYER_VERSION, REGEX_PLAYER_VERSION.matcher(""));
		inputs.put(ConfigValue.WORKSTATION_VERSION, REGEX_WORKSTATION_VERSION.matcher(""));
		Map<ConfigValue, String> versions = getValuesFromCommand(service, inputs,
						CMD_GREP_CONFIG + file);

		return new Pair<String, String>(versions.get(ConfigValue.PLAYER_VERSION), 
						versions.get(ConfigValue.WORKSTATION_VERSION));
	} // end getPlayerAndWorkstationVersionsFromConfig
	
	
	/**
	 * Runs the specified command, applies each key's regex to each line of output, and returns
	 * a key/value map for those that match. This is done line-by-line, so matches aren't
	 * guaranteed to hit. 
	 * @param service Used for running remote commands
	 * @param map A map of {@link ConfigValue}/Matcher pairs
	 * @param command The command to run
	 * @return A map of each matched key to its captured value
	 * @throws IOException 
	 */
	private static Map<ConfigValue, String> getValuesFromCommand(IRemoteExecutionService service,
					Map<ConfigValue, Matcher> map, String command) throws IOException {
		// Store 1 of all possible values
		Map<ConfigValue, String> ret = new HashMap<ConfigValue, String>(map.keySet().size());
		
		try (LineInputStream stream = UnixUtils.execCommand(service, command, 1, -1)) {
			if (null != stream) {
				String line;
				while ((line = stream.readLine("US-ASCII")) != null) {
					// A later matching line overwrites an earlier one, so the last match for each key
					// wins. The matchers are reset and reused per line, so the input map must not be
					// shared between threads.
					for (ConfigValue key : map.keySet()) {
						Matcher m = map.get(key);
						m.reset(line);
						// matches() needs the whole line to fit, so a trailing comment or extra text
						// after the value means no match.
						if (m.matches()) {
							// Store the captured value
							ret.put(key, m.group(1));
						}	
					}
				}
			}
		}
		
		return ret;
	} // end getValuesFromCommand
	
	
	/**
	 * Assembles a command to get the VMware build numbers from the specified binary file.
	 * 
	 * @param libDir The VMware lib directory. May not be empty.
	 * @param binary The VMware binary to check. Must be either "vmware" or "vmplayer".
	 * @return A command to get the VMware build numbers
	 * @throws IllegalArgumentException if either parameter is invalid
	 */
	protected static String makeStringsCommand(String libDir, String binary) 
					throws IllegalArgumentException {
		// LIBDIR is spliced unquoted into a shell command, so only word characters and slashes
		// pass; an empty string, dots, hyphens and spaces are all rejected here.
		if (!libDir.matches("[\\w/]+")) {
			throw new IllegalArgumentException("\"" + libDir + " does not appear to be a direcotry");
		}
		
		if (!binary.equals(VMWARE) && !binary.equals(VMPLAYER)) {
			throw new IllegalArgumentException("\"" + binary + " does not appear to be a VMware binary");
		}
		
		// Example: "/usr/lib/vmware" and "vmplayer" give "strings /usr/lib/vmware/bin/vmplayer |
		// grep build-".
		return "strings " + libDir + "/bin/" + binary + " | grep build-";
	} // end makeStringsCommand
	

	/**
	 * Returns VMware Workstation/Player build numbers from the given Unix command.
	 * 
	 * @param service The service for executing remote commands
	 * @param command The command to run
	 * @param sink Log sink
	 * @return 0 or more found build numbers from the specified Unix command
	 * @throws IOException
	 */
	protected static Set<Integer> getBuildNumbers(IRemoteExecutionService service, String command,
					ILogSink sink) throws IOException {
		// A set, so a build string repeated in the binary yields one fingerprint. Distinct numbers
		// each yield their own.
		Set<Integer> ret = new HashSet<Integer>(10);
		Matcher m = REGEX_BUILDNUM.matcher("");
		
		try (LineInputStream stream = UnixUtils.execCommand(service, command, 1, -1)) {
			sink.log(1048576L, "Attempting to get VMware build numbers by running " + command);
			if (null != stream) {
				String line;
				while ((line = stream.readLine("US-ASCII")) != null) {
					m.reset(line);
					if (m.matches()) {
						// A run of digits too large for an int throws NumberFormatException, which is
						// an IllegalArgumentException, so getFingerprints logs it and ends the whole
						// search.
						ret.add(Integer.valueOf(m.group(1)));
					}
				}
			}
		}
		
		return ret;
	} // end getBuildNumbers
	
	

	////////////////////////////////////////////////////////////////////////////
	// Constants
	
	// Commands
	protected static final String CMD_FIND_SCRIPT = "command -v ";
	protected static final String CMD_GREP_ETCDIR = "grep 'ETCDIR=' ";
	/**
	 * This grep is deliberately broad; the two version regexes pick out the wanted keys from its
	 * output.
	 */
	protected static final String CMD_GREP_CONFIG = "grep version ";
	protected static final String CMD_GREP_LIBDIR = "grep LIBDIR ";
	
	// Default locations
	protected static final String DEFAULT_ETCDIR = "/etc/vmware/";
	protected static final String DEFAULT_SCRIPT_LOCATION = "/usr/bin/";
	protected static final String DEFAULT_BINARY_LOCATION = "/usr/lib/vmware/bin/";
	
	// Legacy VMware binary names
	protected static final String VMPLAYER = "vmplayer";
	protected static final String VMWARE = "vmware";
	
	// Legacy VMware configuration files
	protected static final String LOCATIONS_FILE = "locations";
	protected static final String BOOTSTRAP_FILE = "bootstrap";
	
	// Values that can be inspected
	protected enum ConfigValue {
		PLAYER_VERSION,
		WORKSTATION_VERSION,
		ETCDIR,
		LIBDIR
	}
	
	// Pattern to match ETCDIR settings
	private static final Pattern REGEX_ETCDIR = Pattern.compile("^ETCDIR\\s*=\\s*([\\w/]+)$");
	
	// Config file version regexes
	private static final Pattern REGEX_PLAYER_VERSION = 
					Pattern.compile("^player.product.version\\s*=\\s*\"([\\d\\.]+)\"$");
	/**
	 * Example: workstation.product.version = "6.5.2" captures 6.5.2. The value must be quoted
	 * digits and dots.
	 */
	private static final Pattern REGEX_WORKSTATION_VERSION = 
					Pattern.compile("^workstation.product.version\\s*=\\s*\"([\\d\\.]+)\"$");
	
	// Regex to match VMware library directory
	private static final Pattern REGEX_LIBDIR = Pattern.compile("^(?:answer )?LIBDIR(?:\\s|=)\"?([\\w/]+)\"?$");
	// Regex to match VMware build numbers from the output of running a "strings" command on a VMware 
	// executable, grep'ed for "build-"
	private static final Pattern REGEX_BUILDNUM = Pattern.compile(".*build-(\\d+)$");
	
	// Mapping of VMware Player build numbers to their equivalent versions
	private static final ImmutableMap<Integer, String> legacyPlayerVersions = ImmutableMap.<Integer,String>builder()
			// 2.5.x
			.put(328052, "2.5.5")
			.put(246459, "2.5.4")
			.put(185404, "2.5.3")
			.put(156735, "2.5.2")
			.put(126130, "2.5.1")
			.put(118166, "2.5.0")
			// 2.0.x
			.put(109488, "2.0.5")
			.put(93057, "2.0.4")
			.put(80004, "2.0.3")
			.put(59824, "2.0.2")
			.put(55017, "2.0.1")
			.put(45731, "2.0.0")
			// 1.0.x
			.put(126128, "1.0.9")
			.put(108000, "1.0.8")
			.put(91707, "1.0.7")
			.put(80404, "1.0.6")
			.put(56455, "1.0.5")
			.put(44386, "1.0.4")
			.put(34682, "1.0.3")
			.put(29634, "1.0.2")
			.put(19175, "1.0.1")
			.put(19317, "1.0.1")
			.put(18587, "1.0.0")
			.build();
	
	// Mapping of VMware Workstation build numbers to their equivalent versions
	private static final ImmutableMap<Integer, String> legacyWorkstationVersions = ImmutableMap.<Integer,String>builder()
			// 7.X.x
			.put(227600, "7.0.1")
			.put(203739, "7.0.0")
			// 6.5.x
			.put(328052, "6.5.5")
			.put(246459, "6.5.4")
			.put(185404, "6.5.3")
			.put(156735, "6.5.2")
			.put(126130, "6.5.1")
			.put(118166, "6.5.0")
			// 6.0.x
			.put(109488, "6.0.5")
			.put(93057, "6.0.4")
			.put(80004, "6.0.3")
			.put(59824, "6.0.2")
			.put(55017, "6.0.1")
			.put(45731, "6.0.0")
			// 5.5.x
			.put(126128, "5.5.9")
			.put(108000, "5.5.8")
			.put(91707, "5.5.7")
			.put(80404, "5.5.6")
			.put(56455, "5.5.5")
			.put(44386, "5.5.4")
			.put(34685, "5.5.3")
			.put(29772, "5.5.2")
			.put(19175, "5.5.1")
			.put(18463, "5.5.0")
			// 5.0.0
			.put(13124, "5.0.0")
			// 4.5.3
			.put(19414, "4.5.3")
			.build();
	
}
