// Stand-in for the scan engine's version value: keeps the text as given and compares it part by part.
package com.belbeno.fingerprint;

import java.math.BigInteger;

public class Version implements IVersion
{
	private final String m_text;

	public Version(String text)
	{
		m_text = text;
	}

	@Override
	public String getVersionString()
	{
		return m_text;
	}

	/**
	 * Compares the parts between separators in order: digits by number, other text by string,
	 * digits before text; a version that runs out of parts first is the smaller.
	 */
	@Override
	public int compareTo(IVersion other)
	{
		String[] mine = split(m_text);
		String[] theirs = split(other == null ? null : other.getVersionString());
		for (int i = 0; i < Math.min(mine.length, theirs.length); i++)
		{
			boolean myNumber = mine[i].matches("\\d+");
			boolean theirNumber = theirs[i].matches("\\d+");
			int result;
			if (myNumber && theirNumber)
				result = new BigInteger(mine[i]).compareTo(new BigInteger(theirs[i]));
			else if (myNumber || theirNumber)
				result = myNumber ? -1 : 1;
			else
				result = mine[i].compareToIgnoreCase(theirs[i]);
			if (result != 0)
				return result;
		}
		return Integer.compare(mine.length, theirs.length);
	}

	private static String[] split(String text)
	{
		if (text == null || text.trim().isEmpty())
			return new String[0];
		return text.trim().split("[^A-Za-z0-9]+|(?<=\\d)(?=[A-Za-z])|(?<=[A-Za-z])(?=\\d)");
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof Version && java.util.Objects.equals(m_text, ((Version) other).m_text);
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hashCode(m_text);
	}

	@Override
	public String toString()
	{
		return m_text;
	}
}
