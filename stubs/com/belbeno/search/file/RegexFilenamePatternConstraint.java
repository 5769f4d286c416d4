// Stand-in for the scan engine's file name filter: a gnu.regexp search on the entry name.
package com.belbeno.search.file;

import com.belbeno.io.IFile;
import com.belbeno.io.IFileFilter;

import gnu.regexp.RE;
import gnu.regexp.REException;

public class RegexFilenamePatternConstraint implements IFileFilter
{
	private final RE m_pattern;

	public RegexFilenamePatternConstraint(String pattern, boolean ignoreCase) throws REException
	{
		m_pattern = new RE(pattern, ignoreCase ? RE.REG_ICASE : 0);
	}

	/** True when the pattern is found anywhere in the file's name. */
	@Override
	public boolean accept(IFile file)
	{
		return m_pattern.getMatch(file.getName()) != null;
	}
}
