// Stand-in for the scan engine's CIFS (SMB) connection: opens the target folder <belbeno.targets>/<host>/; its groups.txt lists the host's groups.
package com.belbeno.net.cifs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CifsConnection implements ICifsConnection, ICifsUserAndGroupDirectory
{
	private static final Pattern DRIVE_PATH = Pattern.compile("([A-Za-z]):(.*)");
	private static final Pattern GROUP = Pattern.compile("(.+?)\\s+(S-1-[0-9-]+):(.*)");

	private final Path m_folder;

	private CifsConnection(Path folder)
	{
		m_folder = folder;
	}

	/** Credentials are taken as given; a host without a target folder fails as a refused connection. */
	public static CifsConnection connect(String host, String domain, String user, String password) throws IOException
	{
		String targets = System.getProperty("belbeno.targets");
		if (targets == null)
			throw new IOException("Cannot connect to " + host + ": the system property belbeno.targets names no target folder");
		Path folder = Paths.get(targets, host);
		if (!Files.isDirectory(folder))
			throw new IOException("Cannot connect to " + host + ": no target folder " + folder);
		return new CifsConnection(folder);
	}

	/** Each line of groups.txt: &lt;group&gt; &lt;SID&gt;: &lt;member&gt;, &lt;member&gt;, ... */
	@Override
	public Iterator<CifsGroup> listGroups() throws IOException
	{
		List<CifsGroup> groups = new ArrayList<>();
		for (String line : Files.readAllLines(m_folder.resolve("groups.txt")))
		{
			Matcher group = GROUP.matcher(line.trim());
			if (group.matches())
			{
				List<String> members = new ArrayList<>(Arrays.asList(group.group(3).trim().split("\\s*,\\s*")));
				members.remove("");
				groups.add(new CifsGroup(group.group(1), group.group(2), members));
			}
		}
		return groups.iterator();
	}

	public Path getFolder()
	{
		return m_folder;
	}

	/** The local file of a Windows path (C:\a\b is <folder>/C/a/b, each part matched ignoring case), or null. */
	Path resolve(String windowsPath)
	{
		Matcher drive = DRIVE_PATH.matcher(windowsPath == null ? "" : windowsPath.trim());
		if (!drive.matches())
			return null;
		Path path = child(m_folder, drive.group(1));
		for (String part : drive.group(2).split("[\\\\/]+"))
		{
			if (path == null || part.isEmpty() || part.equals("."))
				continue;
			path = part.equals("..") ? path.getParent() : child(path, part);
		}
		return path;
	}

	private static Path child(Path folder, String name)
	{
		File[] children = folder.toFile().listFiles();
		for (File child : children == null ? new File[0] : children)
		{
			if (child.getName().equalsIgnoreCase(name))
				return child.toPath();
		}
		return null;
	}
}
