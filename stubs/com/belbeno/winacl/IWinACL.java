// Stand-in for the scan engine's access control list.
package com.belbeno.winacl;

public interface IWinACL
{
	/** The entry for the SID, or null. */
	IWinACEntry getEntry(IWinSID sid);
}
