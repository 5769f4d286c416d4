// Stand-in for the scan engine's Windows group membership walk.
package com.belbeno.framework.windows;

import com.belbeno.net.cifs.CifsGroup;
import com.belbeno.net.cifs.CifsUser;
import com.belbeno.net.cifs.ICifsUserAndGroupDirectory;
import com.belbeno.winacl.SIDParseException;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WindowsUserOperations
{
	/** Adds the group's users to members and, when recursive, the users of the groups in it, each group once. */
	public static void getForwardGroupUserMembership(ICifsUserAndGroupDirectory directory, CifsGroup group, Set<CifsUser> members, boolean recursive) throws IOException, SIDParseException
	{
		Map<String, CifsGroup> groups = new HashMap<>();
		for (Iterator<CifsGroup> all = directory.listGroups(); all.hasNext(); )
		{
			CifsGroup next = all.next();
			groups.put(next.getName().toLowerCase(), next);
		}
		addMembers(groups, group, members, recursive, new HashSet<>());
	}

	private static void addMembers(Map<String, CifsGroup> groups, CifsGroup group, Set<CifsUser> members, boolean recursive, Set<CifsGroup> seen)
	{
		if (!seen.add(group))
			return;
		for (String name : group.getMemberNames())
		{
			CifsGroup inner = groups.get(name.toLowerCase());
			if (inner == null)
				members.add(new CifsUser(name));
			else if (recursive)
				addMembers(groups, inner, members, true, seen);
		}
	}
}
