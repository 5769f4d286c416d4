package com.belbeno.example;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** Runs the start with the given arguments and returns what it printed. */
public final class ScanOutput
{
	public static String run(String... args) throws Exception
	{
		PrintStream original = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try
		{
			Scan.main(args);
		}
		finally
		{
			System.setOut(original);
		}
		return out.toString(StandardCharsets.UTF_8.name());
	}

	private ScanOutput()
	{
	}
}
