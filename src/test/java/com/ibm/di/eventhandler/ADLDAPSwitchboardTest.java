/*
 * Checks ADLDAPSwitchboard against an in-memory directory that is started on a free port before
 * each test and shut down after it. Each test builds a Host, which runs the handler on its own
 * thread, queues the events it dispatches and captures its log in memory. The test then makes
 * changes over LDAP and waits for events or log lines. All Hosts in one test share the server
 * object, whose connector library the handler loads from, and the key.
 */
package com.ibm.di.eventhandler;

import static org.junit.Assert.*;

import ad.ActiveDirectory;
import com.ibm.di.connector.*;
import com.ibm.di.entry.Entry;
import com.ibm.di.server.*;
import com.unboundid.ldap.sdk.LDAPConnection;
import java.io.*;
import java.net.ServerSocket;
import java.util.concurrent.*;
import org.junit.*;

public class ADLDAPSwitchboardTest {
	static {
		// Points the Java preferences user root used by file-based stores into target, where
		// ADChangelogConnector saves its position. The static block sets it before that store is
		// first opened.
		System.setProperty("java.util.prefs.userRoot", "target");
	}

	private static final String BASE = "dc=example,dc=com", LDAP = "system:/Connectors/ibmdi.LDAP";
	private final RSInterface server = new RSInterface();
	/**
	 * Both Hosts in restartedHandlerGoesOnAfterTheLastChangeHandled pass this key, and that is how
	 * the second one finds where the first stopped.
	 */
	private final String key = "test" + System.nanoTime();
	private int port;
	private ActiveDirectory ad;

	/**
	 * The handler builds this class from its name, so the test never holds the instance. The
	 * static volatile flag lets the test thread see that terminate ran after the handler thread
	 * has ended.
	 */
	public static class TerminatedLDAPConnector extends LDAPConnector {
		static volatile boolean terminated;

		public void terminate() {
			super.terminate();
			terminated = true;
		}
	}

	class Host extends ADLDAPSwitchboard {
		final BlockingQueue<Entry> events = new LinkedBlockingQueue<>();
		final ByteArrayOutputStream log = new ByteArrayOutputStream();
		final Thread thread = new Thread(this);

		Host(String persistentParameterName) {
			// Autoflush pushes each logged line into the buffer at once, so await can see it.
			setLog(new Log(new PrintStream(log, true)));
			setParent(server);
			// Splitting each pair with a limit of 2 keeps values that contain '=' whole:
			// "ldapUsername=cn=admin" gives the name ldapUsername and the value cn=admin.
			// startAt=0 is the position used when nothing is stored yet, and debug=true enables
			// the debug lines the tests wait for.
			for (String param : ("ldapUrl=ldap://localhost:" + port + ";ldapUsername=cn=admin;ldapPassword=secret;"
					+ "ldapAuthenticationMethod=simple;ldapSearchBase=" + BASE + ";startAt=0;debug=true").split(";"))
				setParam(param.split("=", 2)[0], param.split("=", 2)[1]);
			// Null and blank names are stored as given;
			// refusesConfigurationWithoutPersistentParameterName passes both.
			setParam("persistentParameterName", persistentParameterName);
		}

		protected void dispatchEvent(Entry event) {
			// Runs on the handler thread; the blocking queue hands each event to the test thread
			// in dispatch order.
			events.add(event);
		}

		Host start() {
			thread.start();
			return this;
		}

		Entry next(String cn) throws Exception {
			// poll gives null after 30 seconds without an event, and the next line then throws,
			// which fails the test. For example, next("a") expects the dn cn=a,dc=example,dc=com.
			Entry event = events.poll(30, TimeUnit.SECONDS);
			assertEquals("cn=" + cn + "," + BASE, event.getAttribute("dn"));
			return event;
		}

		String await(String text) throws Exception {
			// Checks every 100 ms, up to 300 times (about 30 seconds), and returns the whole log
			// so callers can also check what came before the awaited text.
			for (int i = 0; i < 300 && !log.toString().contains(text); i++)
				Thread.sleep(100);
			assertTrue(log.toString(), log.toString().contains(text));
			return log.toString();
		}

		void stop() throws Exception {
			requestExit();
			// The in-memory directory holds a notification search until the next change, so adding
			// the wake entry releases a waiting handler and lets it notice the exit request before
			// the 30-second join runs out.
			add("wake");
			thread.join(30000);
			assertFalse(thread.isAlive());
		}
	}

	@Before
	public void startActiveDirectory() throws Exception {
		// Binding to port 0 picks a free port, and closing the socket right away leaves the port
		// for the directory to listen on.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ad = new ActiveDirectory(port, BASE, "cn=admin", "secret");
		// Registers the plain LDAPConnector class; stopsOnRequest replaces this entry with a
		// subclass.
		server.addConnector(LDAP, "LDAPConnector");
	}

	@After
	public void stopActiveDirectory() {
		// Passing true also closes the client connections that are still open.
		ad.server.shutDown(true);
	}

	private void add(String cn) throws Exception {
		// The in-memory directory releases only the searches already waiting when a change lands.
		// The pause gives a running handler time to start its search; a search begun after the
		// change waits for the next one.
		Thread.sleep(1000);
		try (LDAPConnection connection = ad.server.getConnection()) {
			connection.add("dn: cn=" + cn + "," + BASE, "objectClass: device", "cn: " + cn);
		}
	}

	@Test
	public void dispatchesPendingChangesOldestFirst() throws Exception {
		// Both entries exist before the handler starts, so they come from its first selection and
		// must arrive in uSNChanged order, a before b.
		add("a");
		add("b");
		Host host = new Host(key).start();
		Entry a = host.next("a");
		assertSame(host, a.getProperty("event.originator"));
		assertTrue(a.getProperty("event.connector") instanceof ADChangelogConnector);
		host.next("b");
		host.await("thread started");
	}

	@Test
	public void dispatchesChangeMadeWhileBlocking() throws Exception {
		Host host = new Host(key).start();
		// The two lines must be adjacent: first the debug line of the selection from position 0,
		// then the blocking message. That way a is added while the handler waits.
		host.await("selecting the changes after uSNChanged 0\nBlocking for new changes.");
		add("a");
		host.next("a");
	}

	@Test
	public void restartedHandlerGoesOnAfterTheLastChangeHandled() throws Exception {
		add("a");
		Host first = new Host(key).start();
		first.next("a");
		// stop adds the entry wake after a, and this handler does not dispatch it.
		first.stop();
		add("b");
		Host second = new Host(key).start();
		// The second handler resumes after a, so a is not delivered again, and wake comes before
		// b.
		second.next("wake");
		second.next("b");
	}

	@Test
	public void restoresLostConnection() throws Exception {
		Host host = new Host(key).start();
		host.await("Blocking");
		Thread.sleep(1000);
		// Shuts the directory down under a waiting handler. startListening then reopens the same
		// port, after which the handler must report the restore and still deliver new changes.
		ad.server.shutDown(true);
		host.await("Lost the connection to Active Directory: javax.naming.CommunicationException");
		ad.server.startListening();
		host.await("The connection is restored.");
		add("a");
		host.next("a");
	}

	@Test
	public void refusesConfigurationWithoutPersistentParameterName() throws Exception {
		// Both null and a blank name are refused. The log opens with the refusal line, and the
		// exception is reported under handler error.
		for (String persistentParameterName : new String[] {null, " "})
			assertTrue(new Host(persistentParameterName).start().await("handler error: java.lang.Exception: The parameter")
				.startsWith("The parameter persistentParameterName is not specified.\nActive Directory event"));
	}

	@Test
	public void reportsFailureToConnect() throws Exception {
		// With the directory down before the start, the first log line names the unreachable
		// localhost port.
		ad.server.shutDown(true);
		assertTrue(new Host(key).start().await("handler error: javax.naming.CommunicationException")
			.startsWith("Could not connect to Active Directory: javax.naming.CommunicationException: localhost:" + port));
	}

	@Test
	public void stopsOnRequest() throws Exception {
		// Putting under the same reference replaces the entry from setup, so the handler builds
		// the subclass that records terminate.
		server.addConnector(LDAP, TerminatedLDAPConnector.class.getName());
		Host host = new Host(key).start();
		host.await("Blocking");
		host.stop();
		host.await("thread stopped");
		assertTrue(TerminatedLDAPConnector.terminated);
		// The wake entry added by stop must not be dispatched once exit has been requested.
		assertTrue(host.events.isEmpty());
	}

	@Test
	public void loadsConnectorFromTheParent() throws Exception {
		Host host = new Host(key);
		server.getConnector(LDAP).getConnectionConfig().put("ldapUrl", "ldap://parent");
		Connector connector = (Connector) host.loadConnector(LDAP);
		assertEquals(LDAPConnector.class, connector.getClass());
		// Changing a loaded connector leaves the library entry as it was, so each load gets its
		// own copy of the settings.
		connector.setParam("ldapUrl", "ldap://changed");
		assertEquals("ldap://parent", ((Connector) host.loadConnector(LDAP)).getParam("ldapUrl"));
		// An entry with a null class name makes loadConnector throw and also write a log line.
		server.addConnector("none", null);
		assertEquals("No Java class name for none", assertThrows(Exception.class, () -> host.loadConnector("none")).getMessage());
		host.await("loadConnector cannot find the Java class name of none");
	}

	@Test
	public void usnValuesTellAndSetThePlace() throws Exception {
		// A handler that has not run has no position yet.
		assertNull(new ADLDAPSwitchboard().getUsnValues());
		add("a");
		add("b");
		Host host = new Host(key).start();
		Entry a = host.next("a");
		Entry b = host.next("b");
		assertEquals(b.getAttribute("uSNChanged"), host.getUsnValues().getAttribute("uSNChanged"));
		// Setting the position back to a's uSNChanged makes b be delivered again before the new
		// change c.
		host.setUsnValues(a);
		add("c");
		host.next("b");
		host.next("c");
	}
}
