// Stand-in for the scan engine's fingerprint helpers (host code, not part of the plug-ins).
package com.belbeno.fingerprint;

import java.util.StringJoiner;

public class Fingerprint
{
	/** Joins the parts that are present with blanks; never null. */
	public static String makeDescription(String vendor, String family, String product, IVersion version)
	{
		StringJoiner description = new StringJoiner(" ");
		for (Object part : new Object[] { vendor, family, product, version == null ? null : version.getVersionString() })
		{
			if (part != null && !part.toString().isEmpty())
				description.add(part.toString());
		}
		return description.toString();
	}
}
