// Stand-in for the scan engine's command execution over SSH: one JSch exec channel a command.
package com.belbeno.net.ssh;

import com.belbeno.net.IRemoteExecutionResult;
import com.belbeno.net.IRemoteExecutionService;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class SSHRemoteExecutionService implements IRemoteExecutionService
{
	private final SSHClient m_client;

	public SSHRemoteExecutionService(SSHClient client)
	{
		m_client = client;
	}

	@Override
	public IRemoteExecutionResult executeCommand(String command) throws IOException
	{
		return executeCommand(command, 0);
	}

	/** Runs the command line; with a timeout above 0, a command still running after it is ended and fails. */
	@Override
	public IRemoteExecutionResult executeCommand(String command, int timeout) throws IOException
	{
		ChannelExec channel = null;
		try
		{
			channel = (ChannelExec) m_client.getSession().openChannel("exec");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			channel.setCommand(command);
			channel.setInputStream(null);
			channel.setOutputStream(out);
			channel.setErrStream(err);
			channel.connect();
			long deadline = System.currentTimeMillis() + timeout;
			while (!channel.isClosed())
			{
				if (timeout > 0 && System.currentTimeMillis() > deadline)
					throw new InterruptedIOException("Command timed out after " + timeout + " ms: " + command);
				Thread.sleep(10);
			}
			return new Result(out.toByteArray(), err.toByteArray(), channel.getExitStatus());
		}
		catch (JSchException e)
		{
			throw new IOException("Cannot run " + command + ": " + e.getMessage(), e);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new InterruptedIOException("Interrupted running " + command);
		}
		finally
		{
			if (channel != null)
				channel.disconnect();
		}
	}

	@Override
	public boolean isOutputReturned()
	{
		return true;
	}

	private static final class Result implements IRemoteExecutionResult
	{
		private byte[] m_out;
		private byte[] m_err;
		private final int m_returnCode;

		Result(byte[] out, byte[] err, int returnCode)
		{
			m_out = out;
			m_err = err;
			m_returnCode = returnCode;
		}

		@Override
		public boolean isSuccessful()
		{
			return m_returnCode == 0;
		}

		@Override
		public int getReturnCode()
		{
			return m_returnCode;
		}

		@Override
		public boolean hasStdOutput()
		{
			return m_out != null && m_out.length > 0;
		}

		@Override
		public InputStream getStdOutput() throws IOException
		{
			if (m_out == null)
				throw new IOException("The result is closed");
			return new ByteArrayInputStream(m_out);
		}

		@Override
		public boolean hasStdError()
		{
			return m_err != null && m_err.length > 0;
		}

		@Override
		public InputStream getStdError() throws IOException
		{
			if (m_err == null)
				throw new IOException("The result is closed");
			return new ByteArrayInputStream(m_err);
		}

		/** Lets the output go; a second call does nothing more. */
		@Override
		public void close()
		{
			m_out = null;
			m_err = null;
		}
	}
}
