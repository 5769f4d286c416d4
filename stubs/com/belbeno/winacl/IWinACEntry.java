// Stand-in for the scan engine's access control entry.
package com.belbeno.winacl;

public interface IWinACEntry
{
	/** FILE_READ_DATA (0x1) is set in the access mask. */
	boolean isSetFileReadData();

	/** FILE_WRITE_DATA (0x2) is set in the access mask. */
	boolean isSetFileWriteData();
}
