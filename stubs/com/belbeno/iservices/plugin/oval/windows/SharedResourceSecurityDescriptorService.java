// Stand-in for the scan engine's share security descriptor reader: the target's shares.txt, one "<share> <SDDL>" a line.
package com.belbeno.iservices.plugin.oval.windows;

import com.belbeno.net.cifs.CifsConnection;
import com.belbeno.net.cifs.CifsShare;
import com.belbeno.net.cifs.ICifsConnection;
import com.belbeno.winacl.IWinACEntry;
import com.belbeno.winacl.IWinACL;
import com.belbeno.winacl.IWinSD;

import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SharedResourceSecurityDescriptorService
{
	private static final Pattern ACE = Pattern.compile("\\(([A-Z]+);[^;]*;([^;]*);[^;]*;[^;]*;([^)]*)\\)");
	private static final Map<String, Integer> RIGHTS = Map.of("FA", 0x1F01FF, "FR", 0x120089, "FW", 0x120116, "FX", 0x1200A0);

	private final CifsConnection m_connection;

	public SharedResourceSecurityDescriptorService(ICifsConnection connection)
	{
		m_connection = (CifsConnection) connection;
	}

	/** The discretionary ACL's access-allowed entries of the share; IOException for a share not listed. */
	public IWinSD getShareSecurity(CifsShare share) throws IOException
	{
		for (String line : Files.readAllLines(m_connection.getFolder().resolve("shares.txt")))
		{
			int blank = line.trim().lastIndexOf(' ');
			if (blank > 0 && line.trim().substring(0, blank).trim().equalsIgnoreCase(share.getName()))
				return parse(line.trim().substring(blank + 1));
		}
		throw new IOException("No share " + share.getName());
	}

	private static IWinSD parse(String sddl)
	{
		int dacl = sddl.indexOf("D:");
		Map<String, Integer> masks = new HashMap<>();
		Matcher ace = ACE.matcher(dacl < 0 ? "" : sddl.substring(dacl));
		while (ace.find())
		{
			if (ace.group(1).equals("A"))
				masks.merge(ace.group(3).toUpperCase(Locale.ROOT), mask(ace.group(2)), (a, b) -> a | b);
		}
		IWinACL acl = sid -> {
			Integer mask = masks.get(sid.toString().toUpperCase(Locale.ROOT));
			return mask == null ? null : new IWinACEntry()
			{
				@Override
				public boolean isSetFileReadData()
				{
					return (mask & 0x1) != 0;
				}

				@Override
				public boolean isSetFileWriteData()
				{
					return (mask & 0x2) != 0;
				}
			};
		};
		return () -> dacl < 0 ? null : acl;
	}

	/** A hex mask (0x...) or two-letter rights such as FA, FR, FW. */
	private static int mask(String rights)
	{
		if (rights.toLowerCase(Locale.ROOT).startsWith("0x"))
			return (int) Long.parseLong(rights.substring(2), 16);
		int mask = 0;
		for (int at = 0; at + 2 <= rights.length(); at += 2)
			mask |= RIGHTS.getOrDefault(rights.substring(at, at + 2).toUpperCase(Locale.ROOT), 0);
		return mask;
	}
}
