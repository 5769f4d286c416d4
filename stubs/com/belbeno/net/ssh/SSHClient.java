// Stand-in for the scan engine's SSH client: a JSch session to the endpoint's address and port with the user's password.
package com.belbeno.net.ssh;

import com.belbeno.auth.ICredentials;
import com.belbeno.auth.UserCredentials;
import com.belbeno.log.ILogSink;
import com.belbeno.net.ISessionEndpoint;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;

public class SSHClient
{
	private final Session m_session;

	/** @param checkHostKey false accepts any host key, true wants it in ~/.ssh/known_hosts */
	public SSHClient(ISessionEndpoint endpoint, ICredentials credentials, boolean checkHostKey, ILogSink log) throws IOException
	{
		UserCredentials user = (UserCredentials) credentials;
		String host = endpoint.getNetworkNode().getAddress().toString();
		try
		{
			JSch jsch = new JSch();
			File knownHosts = new File(System.getProperty("user.home"), ".ssh/known_hosts");
			if (checkHostKey && knownHosts.isFile())
				jsch.setKnownHosts(knownHosts.getPath());
			m_session = jsch.getSession(user.getUserId(), host, endpoint.getPort());
			m_session.setPassword(user.getPassword());
			m_session.setConfig("StrictHostKeyChecking", checkHostKey ? "yes" : "no");
			m_session.setDaemonThread(true);
			m_session.connect(30000);
			log.log(1048576L, "SSH session to " + user.getUserId() + "@" + host + ":" + endpoint.getPort() + " opened");
		}
		catch (JSchException e)
		{
			throw new IOException("SSH connection to " + host + ":" + endpoint.getPort() + " failed: " + e.getMessage(), e);
		}
	}

	Session getSession()
	{
		return m_session;
	}
}
