/*
 * Checks what one Windows account, given as a SID string, may do on a CIFS share, by reading the
 * share's discretionary ACL. getACEEntry must run first: it parses the SID, fetches the share's
 * security descriptor from the service, and keeps the ACL entry for that SID. hasReadAccess and
 * hasWriteAccess then read flags from that kept entry.
 */
package com.belbeno.plugin.auth.windows.helpers;

import com.belbeno.iservices.plugin.oval.windows.SharedResourceSecurityDescriptorService;
import com.belbeno.log.ILogSink;
import com.belbeno.net.cifs.CifsShare;
import com.belbeno.winacl.IWinACEntry;
import com.belbeno.winacl.IWinACL;
import com.belbeno.winacl.IWinSD;
import com.belbeno.winacl.IWinSID;
import com.belbeno.winacl.SIDParseException;
import com.belbeno.winacl.WinSID;

import java.io.IOException;
import java.util.Objects;

public class WindowsShareSecurityDescriptorsHelper
{
    private final SharedResourceSecurityDescriptorService m_sdService;
    private final CifsShare m_share;
    private final String m_sidString;
    private final ILogSink m_sink;
    private IWinSID m_sid;
    private IWinACEntry m_aceEntry;

    /**
     * All four arguments are required. The SID string is only stored here; it is parsed later, in
     * getACEEntry.
     */
    public WindowsShareSecurityDescriptorsHelper(SharedResourceSecurityDescriptorService sdService, CifsShare share, String sid, ILogSink sink)
            throws SIDParseException
    {
        m_sdService = Objects.requireNonNull(sdService, "Security Descriptor Service required.");
        m_share = Objects.requireNonNull(share, "Share required.");
        m_sidString = Objects.requireNonNull(sid, "SID required.");
        m_sink = Objects.requireNonNull(sink, "Log sink required.");
    }

    /**
     * Retrieves the ACE (Access Control Entry) information for the user on the share.
     * 
     * @return boolean of whether or not the information was retrieved successfully
     */
    public boolean getACEEntry()
    {
        // Stays false unless the ACL holds an entry for the SID, so a parse failure, an I/O
        // failure and a missing entry all return false.
        boolean retrievedSecurityData = false;
        try
        {
            m_sid = new WinSID(m_sidString);
            IWinSD sd = m_sdService.getShareSecurity(m_share);
            IWinACL acl = sd.getDiscretionaryACL();
            m_aceEntry = acl.getEntry(m_sid);
            if (m_aceEntry != null)
            {
                retrievedSecurityData = true;
            }
        }
        catch (SIDParseException | IOException | NullPointerException e)
        {
            // A SID that cannot be parsed is logged with its text and the exception. The other
            // caught failures are logged at the same level, with the SID and the share name.
            if (e instanceof SIDParseException)
            {
                m_sink.log(1048576L, null, "Unable to parse SID: " + m_sidString, e);
            }else {
                m_sink.log(1048576L, null, "Failed to get ACE entry for \"" + m_sid.toString() + "\" on share: " + m_share.getName());
            }
        }
        return retrievedSecurityData;
    }

    /**
     * Reads the entry kept by the last getACEEntry call, so call this only after getACEEntry has
     * returned true; before that, m_aceEntry is null.
     */
    public boolean hasReadAccess()
    {
        return m_aceEntry.isSetFileReadData();
    }

    public boolean hasWriteAccess()
    {
        return m_aceEntry.isSetFileWriteData();
    }
}
