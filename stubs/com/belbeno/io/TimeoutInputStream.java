// Stand-in for the scan engine's input stream with a read timeout.
package com.belbeno.io;

import com.belbeno.log.ILogSink;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class TimeoutInputStream extends FilterInputStream
{
	private final ILogSink m_log;
	private final ExecutorService m_reader = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "TimeoutInputStream");
		thread.setDaemon(true);
		return thread;
	});
	private int m_timeout;

	public TimeoutInputStream(InputStream in, ILogSink log)
	{
		super(in);
		m_log = log;
	}

	/** @param milliseconds the longest one read may wait; 0 for no limit */
	public void setTimeout(int milliseconds)
	{
		m_timeout = milliseconds;
	}

	@Override
	public int read() throws IOException
	{
		byte[] one = new byte[1];
		int count;
		while ((count = read(one, 0, 1)) == 0)
		{
			// a zero-length read only happens on request; read again
		}
		return count < 0 ? -1 : one[0] & 0xFF;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		if (m_timeout <= 0)
			return in.read(buffer, offset, length);
		Future<Integer> pending = m_reader.submit(() -> in.read(buffer, offset, length));
		try
		{
			return pending.get(m_timeout, TimeUnit.MILLISECONDS);
		}
		catch (TimeoutException e)
		{
			pending.cancel(true);
			m_log.log(262144L, "No data within " + m_timeout + " ms");
			throw new InterruptedIOException("No data within " + m_timeout + " ms");
		}
		catch (ExecutionException e)
		{
			throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted while reading");
		}
	}

	@Override
	public void close() throws IOException
	{
		m_reader.shutdownNow();
		super.close();
	}
}
