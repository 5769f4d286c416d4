// Stand-in for the scan engine's security descriptor.
package com.belbeno.winacl;

public interface IWinSD
{
	IWinACL getDiscretionaryACL();
}
