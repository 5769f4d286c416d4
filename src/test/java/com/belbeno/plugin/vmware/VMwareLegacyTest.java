package com.belbeno.plugin.vmware;

import static org.junit.Assert.assertEquals;

import com.belbeno.example.LocalShell;
import com.belbeno.log.PrintStreamLogSink;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VMwareLegacyTest
{
	@Rule
	public TemporaryFolder m_temporary = new TemporaryFolder();

	private File file(String path, String text) throws Exception
	{
		File file = new File(m_temporary.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
		file.setExecutable(true);
		return file;
	}

	private String fingerprints() throws Exception
	{
		String root = m_temporary.getRoot().getPath();
		file("bin/vmplayer", "#!/bin/sh\nETCDIR=" + root + "/etc/vmware\n");
		file("bin/vmware", "#!/bin/sh\n");
		return VMwarePlayerFingerprinter.getFingerprints(new LocalShell(new File(root, "bin")), PrintStreamLogSink.systemOutSink()).toString()
			.replaceAll("vendor=VMware, class=Virtualization, family=Workstation, |, certainty=1.0", "");
	}

	@Test
	public void buildNumbersOfTheBinariesInLibDirWhenTheConfigHasNoVersion() throws Exception
	{
		String root = m_temporary.getRoot().getPath();
		file("etc/vmware/config", "libdir = \"/usr/lib/vmware\"\n");
		file("etc/vmware/locations", "answer BINDIR /usr/bin\nanswer LIBDIR " + root + "/lib/vmware\n");
		file("lib/vmware/bin/vmplayer", "\u0001\u0002build-126130\n\u0003");
		file("lib/vmware/bin/vmware", "VMware Workstation\nbuild-227600\nbuild-999999\n");
		assertEquals("[product=Player, version=2.5.1, product=Workstation, version=7.0.1]", fingerprints());
	}

	@Test
	public void theBootstrapLibDirGetsVmwareAddedAndWithoutVersionsTheProductsStayVersionless() throws Exception
	{
		String root = m_temporary.getRoot().getPath();
		file("etc/vmware/bootstrap", "LIBDIR=\"" + root + "/lib\"\n");
		file("lib/vmware/bin/vmplayer", "build-1\n");
		assertEquals("[product=Player, version=null, product=Workstation, version=null]", fingerprints());
	}
}
