// Stand-in for the scan engine's line reader over a byte stream.
package com.belbeno.io;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class LineInputStream extends FilterInputStream
{
	private int m_maxLineReadTime;

	public LineInputStream(InputStream in)
	{
		super(in);
	}

	/** @param seconds the longest one line may take to read; 0 for no limit */
	public void setMaxLineReadTime(int seconds)
	{
		m_maxLineReadTime = seconds;
	}

	/** The next line in UTF-8, without its terminator; null at the end of the stream. */
	public String readLine() throws IOException
	{
		return readLine("UTF-8");
	}

	public String readLine(String charsetName) throws IOException
	{
		long start = System.currentTimeMillis();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = read()) >= 0 && b != '\n')
		{
			line.write(b);
			if (m_maxLineReadTime > 0 && System.currentTimeMillis() - start > m_maxLineReadTime * 1000L)
				throw new InterruptedIOException("Reading a line took longer than " + m_maxLineReadTime + " s");
		}
		if (b < 0 && line.size() == 0)
			return null;
		String text = line.toString(charsetName);
		return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
	}
}
