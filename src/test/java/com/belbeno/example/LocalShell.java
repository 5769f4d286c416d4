/*
 * Stands in for a Unix target in the tests by running each command through sh -c on the local
 * machine, with the given folders searched first on the PATH. A command registered with answer is
 * not run; its file's bytes are returned as standard output with exit code 0. Each result is
 * counted until closed, so a test can check that a plug-in closes every result it gets.
 */
package com.belbeno.example;

import com.belbeno.net.IRemoteExecutionResult;
import com.belbeno.net.IRemoteExecutionService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The tests' Unix target: runs each command with sh -c on this machine, the folders given first on
 * the PATH, and answers a command the machine cannot run from a file of the target's output.
 */
public final class LocalShell implements IRemoteExecutionService
{
	/**
	 * Made absolute when the class loads, so the path stays valid whatever directory later
	 * commands run in.
	 */
	public static final File UNIX = new File("src/test/resources/unix").getAbsoluteFile();

	private final String m_path;
	private final Map<String, File> m_answers = new HashMap<>();
	private int m_openResults;

	public LocalShell(File... binFolders)
	{
		StringBuilder path = new StringBuilder();
		for (File folder : binFolders)
			path.append(folder.getAbsolutePath()).append(File.pathSeparator);
		// The given folders come before the inherited PATH, so a script placed in them shadows a
		// system command of the same name.
		m_path = path.append(System.getenv("PATH")).toString();
	}

	public LocalShell answer(String command, File output)
	{
		m_answers.put(command, output);
		return this;
	}

	@Override
	public IRemoteExecutionResult executeCommand(String command) throws IOException
	{
		return executeCommand(command, 0);
	}

	@Override
	public IRemoteExecutionResult executeCommand(String command, int timeout) throws IOException
	{
		// Matched on the exact command string; a registered answer is read anew from its file on
		// each call.
		if (m_answers.containsKey(command))
			return new Result(Files.readAllBytes(m_answers.get(command).toPath()), new byte[0], 0);
		File out = File.createTempFile("out", ".txt");
		File err = File.createTempFile("err", ".txt");
		try
		{
			ProcessBuilder builder = new ProcessBuilder("sh", "-c", command).redirectOutput(out).redirectError(err);
			builder.environment().put("PATH", m_path);
			Process process = builder.start();
			// A timeout of zero or less falls back to 60000 ms.
			if (!process.waitFor(timeout > 0 ? timeout : 60000, TimeUnit.MILLISECONDS))
			{
				// The process is killed before the failure is thrown; finally still deletes both
				// temporary files.
				process.destroyForcibly();
				throw new IOException("Timed out: " + command);
			}
			return new Result(Files.readAllBytes(out.toPath()), Files.readAllBytes(err.toPath()), process.exitValue());
		}
		catch (InterruptedException e)
		{
			throw new IOException(e);
		}
		finally
		{
			// Runs after the output has been read into memory, and also on timeout or
			// interruption.
			out.delete();
			err.delete();
		}
	}

	@Override
	public boolean isOutputReturned()
	{
		return true;
	}

	/** The results handed out and not closed yet. */
	public int openResults()
	{
		return m_openResults;
	}

	/**
	 * An inner class so that creating and closing a result update the enclosing shell's count of
	 * open results.
	 */
	private final class Result implements IRemoteExecutionResult
	{
		private final byte[] m_out;
		private final byte[] m_err;
		private final int m_code;

		Result(byte[] out, byte[] err, int code)
		{
			m_out = out;
			m_err = err;
			m_code = code;
			// Counted on creation, canned answers included, so openResults is zero only once every
			// result handed out has been closed.
			m_openResults++;
		}

		@Override
		public boolean isSuccessful()
		{
			return m_code == 0;
		}

		@Override
		public int getReturnCode()
		{
			return m_code;
		}

		@Override
		public boolean hasStdOutput()
		{
			return m_out.length > 0;
		}

		@Override
		public InputStream getStdOutput()
		{
			return new ByteArrayInputStream(m_out);
		}

		@Override
		public boolean hasStdError()
		{
			return m_err.length > 0;
		}

		@Override
		public InputStream getStdError()
		{
			return new ByteArrayInputStream(m_err);
		}

		@Override
		public void close()
		{
			// Each close lowers the count by one; closing a result twice counts twice.
			m_openResults--;
		}
	}
}
