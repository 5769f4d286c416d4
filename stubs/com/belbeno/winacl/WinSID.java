// Stand-in for the scan engine's Windows security identifier, parsed from its S-1-... form.
package com.belbeno.winacl;

import java.util.regex.Pattern;

public class WinSID implements IWinSID
{
	public static final WinSID NT_SID_BUILTIN_ADMINISTRATORS = new WinSID(5, new long[] { 32, 544 });

	private static final Pattern SID = Pattern.compile("S-1-\\d+(-\\d+)*", Pattern.CASE_INSENSITIVE);

	private final long m_authority;
	private final long[] m_subAuthorities;

	private WinSID(long authority, long[] subAuthorities)
	{
		m_authority = authority;
		m_subAuthorities = subAuthorities;
	}

	public WinSID(String sid) throws SIDParseException
	{
		if (sid == null || !SID.matcher(sid.trim()).matches())
			throw new SIDParseException("Not a security identifier: " + sid);
		String[] parts = sid.trim().split("-");
		try
		{
			m_authority = Long.parseLong(parts[2]);
			m_subAuthorities = new long[parts.length - 3];
			for (int i = 3; i < parts.length; i++)
			{
				m_subAuthorities[i - 3] = Long.parseLong(parts[i]);
				if (m_subAuthorities[i - 3] > 0xFFFFFFFFL)
					throw new SIDParseException("Sub-authority out of range in " + sid);
			}
		}
		catch (NumberFormatException e)
		{
			throw new SIDParseException("Number out of range in " + sid);
		}
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof WinSID && toString().equals(other.toString());
	}

	@Override
	public int hashCode()
	{
		return toString().hashCode();
	}

	@Override
	public String toString()
	{
		StringBuilder text = new StringBuilder("S-1-").append(m_authority);
		for (long subAuthority : m_subAuthorities)
			text.append('-').append(subAuthority);
		return text.toString();
	}
}
