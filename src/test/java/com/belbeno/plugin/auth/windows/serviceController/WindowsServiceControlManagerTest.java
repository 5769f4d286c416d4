/*
 * Tests WindowsServiceControlManager on one node. With the editor flag on, it tries the endpoint's
 * credentials in turn, connects through a ServiceControlManager and, where the service is not
 * already running, starts it. It then records a node service whose close puts the service back.
 * The m_scm subclass counts each connection attempt, and its ChangeRecorder log sink keeps every
 * state change in m_changes. Individual tests point the belbeno.targets system property at a
 * temporary services file or folder, and the @After method restores the value read at class load.
 */
package com.belbeno.plugin.auth.windows.serviceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belbeno.auth.ICredentials;
import com.belbeno.auth.UserCredentials;
import com.belbeno.collector.framework.JessDataCollector;
import com.belbeno.example.ScanOutput;
import com.belbeno.example.TestTarget;
import com.belbeno.framework.load.LoadStateContext;
import com.belbeno.log.ILogSink;
import com.belbeno.log.PrintStreamLogSink;
import com.belbeno.net.IService;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.net.SessionEndpoint;
import com.belbeno.windows.enums.ServiceStartType;
import com.belbeno.windows.enums.ServiceStatusType;
import com.belbeno.windows.exception.WindowsServiceControlException;
import com.belbeno.windows.wmi.AssetConnection;
import com.belbeno.windows.wmi.WindowsAsset;
import com.belbeno.windows.wmi.WindowsService;
import com.belbeno.windows.workflow.ServiceControlManager;

import java.util.ArrayList;
import java.util.List;

import jess.Rete;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WindowsServiceControlManagerTest
{
	private static final ILogSink LOG = PrintStreamLogSink.systemOutSink();
	/**
	 * The property is read once, at class load, so sharedTargets can put back the value that was
	 * in place before any test changed it.
	 */
	private static final String SHARED = System.getProperty("belbeno.targets");
	private static final WindowsService REMOTE_REGISTRY = WindowsService.REMOTE_REGISTRY;

	@Rule
	public TemporaryFolder m_temporary = new TemporaryFolder();

	/**
	 * Filled by the createNodeService override in start, in place of the collector's printing.
	 */
	private final List<IService> m_nodeServices = new ArrayList<>();
	/**
	 * Receives the "old -> new" text of each change that m_scm logs through ChangeRecorder.
	 */
	private final List<String> m_changes = new ArrayList<>();
	/**
	 * Incremented before super.getConnection runs, so failed connection attempts are counted too.
	 */
	private int m_connections;

	/** Keeps each change and counts the connections. */
	private final ServiceControlManager m_scm = new ServiceControlManager(new ChangeRecorder(m_changes))
	{
		@Override
		public AssetConnection getConnection(WindowsAsset asset) throws WindowsServiceControlException
		{
			m_connections++;
			return super.getConnection(asset);
		}
	};

	@After
	public void sharedTargets()
	{
		// Runs after every test because services() and the failing-connection test replace the
		// property, and later tests expect the shared target.
		System.setProperty("belbeno.targets", SHARED);
	}

	private void services(String line) throws Exception
	{
		// Points the targets property at the path TestTarget.root returns for a temporary
		// services.txt that holds this single line. The line reads as service name, status and
		// start type, e.g. "RemoteRegistry SERVICE_PAUSED DEMAND_START".
		System.setProperty("belbeno.targets", TestTarget.root(m_temporary, "services.txt", line).getPath());
	}

	private void start(boolean editorOn, ICredentials... credentials) throws Exception
	{
		ISessionEndpoint endpoint = new SessionEndpoint(TestTarget.NODE, 445, 6);
		// This collector hands out exactly the given credentials, in their given order. It keeps
		// node services in m_nodeServices and always reports success.
		JessDataCollector collector = new JessDataCollector(new Rete())
		{
			@Override
			public List<ICredentials> getCredentialsForEndpointService(ISessionEndpoint ep, String service, ILogSink log)
			{
				// Copied into an ArrayList because List.of gives an unmodifiable list.
				return new ArrayList<>(List.of(credentials));
			}

			@Override
			public boolean createNodeService(ISessionEndpoint ep, IService service, String name, ILogSink log)
			{
				m_nodeServices.add(service);
				return true;
			}
		};
		// The second argument is a lambda that returns another lambda yielding editorOn. When that
		// flag is false, no connection is made (see withTheEditorOffNothingHappens).
		new WindowsServiceControlManager(collector, () -> () -> editorOn, m_scm, endpoint, LOG).tryStartWindowsServices();
	}

	private static UserCredentials user()
	{
		// The realm is null; only the user name and password are set.
		return new UserCredentials("admin", "secret", null);
	}

	@Test
	public void startServicesJob() throws Exception
	{
		String output = ScanOutput.run("start-services", TestTarget.ADDRESS, "admin", "secret");
		// The expected sequence is: change the start type, start the service, save the node
		// service, then undo in reverse order by stopping it and restoring the start type.
		String[] expected = { "DISABLED -> DEMAND_START", "SERVICE_STOPPED -> SERVICE_RUNNING", "saved node service", "SERVICE_RUNNING -> SERVICE_STOPPED", "DEMAND_START -> DISABLED" };
		int at = 0;
		for (String step : expected)
		{
			// Each search starts at the previous match, so the steps must appear in this order. A
			// step that is missing gives -1 and fails.
			at = output.indexOf(step, at);
			assertTrue(step + " in order in " + output, at >= 0);
		}
	}

	@Test
	public void aRunningServiceIsLeftAloneAndNotRecorded() throws Exception
	{
		// The service is already running with an automatic start type, so nothing is changed and
		// no node service is recorded.
		services("RemoteRegistry SERVICE_RUNNING AUTO_START");
		start(true, user());
		assertTrue(m_nodeServices.isEmpty());
		assertTrue(m_changes.isEmpty());
	}

	@Test
	public void withTheEditorOffNothingHappens() throws Exception
	{
		start(false, user());
		// Zero connections shows the editor flag is checked before any credentials are tried.
		assertEquals(0, m_connections);
	}

	@Test
	public void failedConnectionsTryTheNextCredentialsAndOtherKindsAreRejected() throws Exception
	{
		// An empty new folder as the targets property makes each connection fail.
		System.setProperty("belbeno.targets", m_temporary.newFolder().getPath());
		// The anonymous ICredentials is not a UserCredentials and is expected to be skipped
		// without a connection. Each of the two user() credentials is then tried and fails, which
		// gives the two counted connections.
		start(true, new ICredentials()
		{
		}, user(), user());
		assertEquals(2, m_connections);
		assertTrue(m_nodeServices.isEmpty());
	}

	@Test
	public void theFirstAttemptThatDoesNotFailEndsTheLoop() throws Exception
	{
		// The first user() connects successfully, so the second is never tried and exactly one
		// node service is recorded.
		start(true, user(), user());
		assertEquals(1, m_connections);
		assertEquals(1, m_nodeServices.size());
	}

	@Test
	public void theResetChangesOnlyWhatDiffers() throws Exception
	{
		services("RemoteRegistry SERVICE_PAUSED DEMAND_START");
		start(true, user());
		// DEMAND_START is kept because only the status differs from running, so just one change is
		// logged.
		assertEquals(List.of("SERVICE_PAUSED -> SERVICE_RUNNING"), m_changes);
		// Closing the recorded node service runs the reset.
		m_nodeServices.get(0).close();
		// paused is not stopped, so the reset stops it; the start type was never changed
		assertEquals(List.of("SERVICE_PAUSED -> SERVICE_RUNNING", "SERVICE_RUNNING -> SERVICE_STOPPED"), m_changes);
	}

	@Test
	public void aStoppedServiceIsStartedByTheReset() throws Exception
	{
		services("RemoteRegistry SERVICE_STOPPED DEMAND_START");
		// This connection also goes through the counting override of getConnection.
		AssetConnection connection = m_scm.getConnection(new WindowsAsset(TestTarget.ADDRESS, null, "admin", "secret"));
		// Resetting a stopped service to SERVICE_RUNNING starts it. The config reset to the
		// DEMAND_START it already has logs no change.
		new LoadStateContext().loadState(new ResetServiceStatus(m_scm, connection, REMOTE_REGISTRY, ServiceStatusType.SERVICE_RUNNING, LOG));
		new LoadStateContext().loadState(new ResetServiceConfig(m_scm, connection, REMOTE_REGISTRY, ServiceStartType.DEMAND_START, LOG));
		assertEquals(List.of("SERVICE_STOPPED -> SERVICE_RUNNING"), m_changes);
		// Queries the live state afterwards to confirm that the logged start took effect.
		assertFalse(m_scm.queryServiceStatus(connection, REMOTE_REGISTRY).getCurrentState() == ServiceStatusType.SERVICE_STOPPED);
	}

	/** Keeps the "old -> new" part of each change the service control manager logs. */
	private static final class ChangeRecorder implements ILogSink
	{
		private final List<String> m_changes;

		ChangeRecorder(List<String> changes)
		{
			m_changes = changes;
		}

		@Override
		public void log(String message)
		{
			// Every overload forwards to the four-argument log, so the filtering lives in one
			// place. Level 0 and a null source are used when none is given.
			log(0L, null, message, null);
		}

		@Override
		public void log(long level, String message)
		{
			log(level, null, message, null);
		}

		@Override
		public void log(long level, String source, String message)
		{
			log(level, source, message, null);
		}

		@Override
		public void log(long level, String source, String message, Throwable error)
		{
			// For a message such as "x: A -> B", the text after the first ": " is kept, giving "A
			// -> B". Messages without " -> " are dropped.
			if (message.contains(" -> "))
				m_changes.add(message.substring(message.indexOf(": ") + 2));
		}
	}
}
