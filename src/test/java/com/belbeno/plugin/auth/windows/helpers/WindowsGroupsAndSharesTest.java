/*
 * Runs the group-membership and share-access checks against the shared test target in two ways: as
 * scan jobs through ScanOutput.run, and by calling WindowsUserGroupMapper and
 * WindowsShareSecurityDescriptorsHelper directly. The direct group check copies results into
 * sorted collections so the expected string does not depend on the mapper's own map and set order.
 * The helper method builds one WindowsShareSecurityDescriptorsHelper for each share and SID pair,
 * each over a new descriptor service for TestTarget.shared().
 */
package com.belbeno.plugin.auth.windows.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belbeno.example.ScanOutput;
import com.belbeno.example.TestTarget;
import com.belbeno.iservices.plugin.oval.windows.SharedResourceSecurityDescriptorService;
import com.belbeno.log.PrintStreamLogSink;
import com.belbeno.net.cifs.CifsGroup;
import com.belbeno.net.cifs.CifsShare;
import com.belbeno.net.cifs.CifsUser;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;

public class WindowsGroupsAndSharesTest
{
	@Test
	public void groupMembersJob() throws Exception
	{
		String output = ScanOutput.run("group-members", TestTarget.ADDRESS, "admin", "secret");
		// The job output is passed as the assertion message so a failure shows all of it. Only
		// this one line is required, so the output may hold other lines too.
		assertTrue(output, output.contains("Administrators (S-1-5-32-544): [Administrator, alice, bob]\n"));
	}

	@Test
	public void shareAccessJob() throws Exception
	{
		// After the credentials, the share-access job takes a share name and a SID. The whole
		// output must equal this single line, including its trailing newline.
		assertEquals("entry: true, read: true, write: false\n", ScanOutput.run("share-access", TestTarget.ADDRESS, "admin", "secret", "Finance", "S-1-5-21-1-1001"));
	}

	@Test
	public void nestedGroupsEmptyGroupsAndCycles() throws Exception
	{
		// The TreeMap and TreeSet sort groups and member names, so toString gives a fixed order.
		// For example, Domain Admins prints before Guests whatever order the mapper returns.
		Map<String, Set<String>> members = new TreeMap<>();
		for (Map.Entry<CifsGroup, Set<CifsUser>> group : WindowsUserGroupMapper.mapWindowsGroupMembers(TestTarget.shared()).entrySet())
		{
			Set<String> names = new TreeSet<>();
			group.getValue().forEach(user -> names.add(user.toString()));
			members.put(group.getKey().toString(), names);
		}
		// A group with no members, Guests here, is still expected as an entry with an empty list
		// rather than being left out.
		assertEquals("{Administrators (S-1-5-32-544)=[Administrator, alice, bob], Domain Admins (S-1-5-21-1-512)=[alice, bob], "
			+ "Guests (S-1-5-32-546)=[], Helpdesk (S-1-5-21-1-1105)=[alice, bob]}", members.toString());
	}

	private static WindowsShareSecurityDescriptorsHelper helper(String share, String sid) throws Exception
	{
		// Each call creates its own SharedResourceSecurityDescriptorService, so helpers share no
		// state apart from the target.
		return new WindowsShareSecurityDescriptorsHelper(new SharedResourceSecurityDescriptorService(TestTarget.shared()), new CifsShare(share), sid,
			PrintStreamLogSink.systemOutSink());
	}

	@Test
	public void entriesBySidWithReadAndWriteBits() throws Exception
	{
		// On Public this SID is expected to have an allowed entry that grants read but not write.
		WindowsShareSecurityDescriptorsHelper readOnly = helper("Public", "S-1-5-21-1-1001");
		assertTrue(readOnly.getACEEntry());
		assertTrue(readOnly.hasReadAccess());
		assertFalse(readOnly.hasWriteAccess());
		WindowsShareSecurityDescriptorsHelper full = helper("Public", "S-1-5-32-544");
		assertTrue(full.getACEEntry() && full.hasReadAccess() && full.hasWriteAccess());
		// a deny entry gives no allowed entry
		assertFalse(helper("Finance", "S-1-1-0").getACEEntry());
	}

	@Test
	public void badSidsUnknownSharesAndMissingEntriesGiveFalse() throws Exception
	{
		// A malformed SID, a SID with no entry and an unknown share are each expected to give
		// false. Because the test declares Exception, a thrown exception would fail it instead.
		assertFalse(helper("Public", "S-1-x").getACEEntry());
		assertFalse(helper("Public", "S-1-5-32-999").getACEEntry());
		assertFalse(helper("Nowhere", "S-1-5-32-544").getACEEntry());
	}
}
