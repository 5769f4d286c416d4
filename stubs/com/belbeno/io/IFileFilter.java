// Stand-in for the scan engine's file filter used when listing a folder.
package com.belbeno.io;

public interface IFileFilter
{
	boolean accept(IFile file);
}
