// Stand-in for the scan engine's Windows security identifier; toString() is the S-1-... form.
package com.belbeno.winacl;

public interface IWinSID
{
}
