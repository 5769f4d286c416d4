package com.belbeno.plugin.auth.windows.helpers;

import com.belbeno.framework.windows.WindowsUserOperations;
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

/**
 * WindowsUserGroupMapper is a helper class use to map Windows groups to their associated members.
 * 
 */
public final class WindowsUserGroupMapper
{
    /**
     * Maps Windows {@link CifsGroup} groups to their associated {@link CifsUser} members
     * 
     * @param userAndGroupDirectory
     *            - {@link ICifsUserAndGroupDirectory} directory
     * @return {@link Map} - Map with key CifsGroup mapped to set of associated CifsUser members
     * @throws IOException
     * @throws SIDParseException
     */
    public static Map<CifsGroup, Set<CifsUser>> mapWindowsGroupMembers(ICifsUserAndGroupDirectory userAndGroupDirectory)
            throws IOException, SIDParseException
    {
        // Result keys depend on CifsGroup equality. A group listed twice keeps only its last
        // membership set.
        Map<CifsGroup, Set<CifsUser>> usrGrpMap = new HashMap<>();
        Iterator<CifsGroup> groups = userAndGroupDirectory.listGroups();

        while (groups.hasNext())
        {
            CifsGroup group = groups.next();
            // Each group gets a fresh set, so members never carry over between groups. A group
            // with no members maps to an empty set.
            Set<CifsUser> members = new HashSet<>();
            WindowsUserOperations.getForwardGroupUserMembership(userAndGroupDirectory, group, members, true);
            usrGrpMap.put(group, members);
        }
        return usrGrpMap;
    }

    /**
     * Static-only helper; never instantiated.
     */
    private WindowsUserGroupMapper()
    {

    }

}
