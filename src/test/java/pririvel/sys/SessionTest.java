/*
 * Covers sessions, connection pooling, the server version and the monitoring calls against a
 * server started for each test. A Session opens either on host and port or on a ConnPool and hands
 * out Associations that carry the calls; sysstb reads the server's process and client lists.
 * parallelSessions answers the par_sess value of the first process entry, which the pooling test
 * compares as sessions come and go.
 */
package pririvel.sys;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import obvstub.ObvServer;
import pririvel.StandIn;

class SessionTest
{
	@TempDir
	java.nio.file.Path fDir;
	private ObvServer fServer;

	@BeforeEach
	void startServer() throws Exception
	{
		fServer = StandIn.start(fDir);
	}

	@AfterEach
	void stopServer() throws Exception
	{
		fServer.close();
	}

	private Session open()
	{
		return new Session("localhost", fServer.getPort());
	}

	private int parallelSessions(Session aSession) throws Exception
	{
		ArrayList lInfo = new ArrayList();
		// ORBOPST fills the list with OBVSTB_SVR_INFO entries; the last two arguments choose the
		// start and how many entries.
		assertTrue(new sysstb().ORBOPST(aSession.NewAssociation(), 0, 1, lInfo));
		return ((sysstb.OBVSTB_SVR_INFO)lInfo.get(0)).par_sess;
	}

	@Test
	void sessionOpensAndReleases() throws Exception
	{
		Session lSession = open();
		assertTrue(lSession.created());
		assertTrue(lSession.getId() >= 0);
		assertTrue(lSession.isConnected());
		assertTrue(lSession.testConnectivity());
		Association lCtx = lSession.NewAssociation();
		assertNotNull(lCtx);
		assertSame(lSession, lCtx.getSession());
		// FreeAssociation detaches the association from its session, and after release the session
		// reports no connection.
		lSession.FreeAssociation(lCtx);
		assertNull(lCtx.getSession());
		lSession.release();
		assertFalse(lSession.isConnected());
		assertFalse(lSession.testConnectivity());

		// On a port where nothing listens the session is not created and hands out no
		// associations.
		Session lNone = new Session("localhost", StandIn.freePort());
		assertFalse(lNone.created());
		assertFalse(lNone.isConnected());
		assertNull(lNone.NewAssociation());
	}

	@Test
	void pooledSessionsShareConnections() throws Exception
	{
		ConnPool lPool = new ConnPool("localhost", fServer.getPort(), 2);
		Session lSession = new Session(lPool);
		// A session on a pool has no server session until newServerSession, so it gives no
		// association before it; a second newServerSession on the same Session is refused.
		assertNull(lSession.NewAssociation());
		assertTrue(lSession.newServerSession());
		assertFalse(lSession.newServerSession());
		Session lOther = new Session(lPool);
		assertTrue(lOther.newServerSession());
		assertNotEquals(lSession.getId(), lOther.getId());

		Association lCtx = lSession.NewAssociation();
		assertTrue(sysstb.ORBPOUI(lCtx, "pooled"));
		assertTrue(sysstb.ORBPOUL(lCtx, "en"));
		// The server counts both sessions while the pool holds a single connection, idle between
		// calls.
		assertEquals(2, parallelSessions(lOther));
		assertEquals(1, lPool.getConnCount());
		assertEquals(1, lPool.getIddleListCount());

		// Destroying a server session lowers the server's count but keeps the pooled connection.
		lSession.destroyServerSession();
		assertEquals(1, parallelSessions(lOther));
		assertEquals(1, lPool.getConnCount());

		// a caller waiting on a full pool gets the connection released to it, and a new one when
		// the released one has lost its socket
		ConnPool lSingle = new ConnPool("localhost", fServer.getPort(), 1);
		Connection lHeld = lSingle.getConnection();
		for (boolean lLost : new boolean[] { false, true })
		{
			// The sleep lets the waiter block in getConnection before the release; the count
			// staying at 1 shows a lost connection is replaced rather than added.
			CompletableFuture<Connection> lWaiter = CompletableFuture.supplyAsync(lSingle::getConnection);
			Thread.sleep(200);
			if (lLost)
				lHeld.cleanup();
			lSingle.releaseConnection(lHeld, false);
			lHeld = lWaiter.get(5, TimeUnit.SECONDS);
			assertTrue(lHeld.isConnected());
			assertEquals(1, lSingle.getConnCount());
		}
	}

	@Test
	void serverVersionIsTheProtocolSpoken() throws Exception
	{
		Session lSession = open();
		assertEquals(2, lSession.getServerVersion());
		assertEquals(0, lSession.getServerRelease());
		assertEquals(0, lSession.getServerLevel());
		assertTrue(lSession.validServerVersion());

		Session lNone = new Session("localhost", StandIn.freePort());
		// Without a server the version reads -1, and validServerVersion throws rather than
		// answering false.
		assertEquals(-1, lNone.getServerVersion());
		assertThrows(Exception.class, lNone::validServerVersion);
	}

	@Test
	void monitoringListsProcessesAndClients() throws Exception
	{
		Session lSession = open();
		// The second session stays open, so two clients are connected and the counts and high mark
		// read 2.
		open();
		ArrayList lInfo = new ArrayList();
		sysstb lStub = new sysstb();

		assertTrue(lStub.ORBOPST(lSession.NewAssociation(), 0, 2, lInfo));
		assertEquals(2, lInfo.size());
		sysstb.OBVSTB_SVR_INFO lProc = (sysstb.OBVSTB_SVR_INFO)lInfo.get(0);
		assertEquals("STANDIN", lProc.proc_type_name);
		assertEquals(2, lProc.cur_act);
		assertEquals(2, lProc.par_sess);
		assertEquals(2, lProc.act_high_mark);
		// act_line begins with the command line StandIn gives the server.
		assertTrue(lProc.act_line.startsWith("obvstub.ObvServer 0 "));
		// Asking for more processes than exist yields blank entries rather than a shorter list.
		assertEquals("", ((sysstb.OBVSTB_SVR_INFO)lInfo.get(1)).proc_type_name);

		// The list is reused and holds 2 entries afterwards, so the call replaces what it held.
		assertTrue(lStub.ORBOPSC(lSession.NewAssociation(), 1, 2, lInfo));
		assertEquals(2, lInfo.size());
		sysstb.OBVSTB_CLI_INFO lClient = (sysstb.OBVSTB_CLI_INFO)lInfo.get(0);
		// From start 1 the first entry is client 2 and the second is blank, since only two clients
		// are connected.
		assertEquals(2, lClient.client_inx);
		assertEquals("127.0.0.1", lClient.hst_name);
		assertTrue(lClient.time_conn.matches("\\d\\d:\\d\\d:\\d\\d"));
		assertTrue(lClient.time_recv.matches("\\d\\d:\\d\\d:\\d\\d"));
		assertEquals(0, ((sysstb.OBVSTB_CLI_INFO)lInfo.get(1)).client_inx);
		assertEquals("", ((sysstb.OBVSTB_CLI_INFO)lInfo.get(1)).hst_name);
	}

	@Test
	void userAndLanguageAreSet() throws Exception
	{
		Session lSession = open();
		Association lCtx = lSession.NewAssociation();
		assertTrue(sysstb.ORBPOUI(lCtx, "alice"));
		assertTrue(sysstb.ORBPOUL(lCtx, "en"));
		// An empty language is refused.
		assertFalse(sysstb.ORBPOUL(lCtx, ""));

		ArrayList lInfo = new ArrayList();
		assertTrue(new sysstb().ORBOPSC(lCtx, 0, 1, lInfo));
		// The user name set with ORBPOUI shows up in this client's entry.
		assertEquals("alice", ((sysstb.OBVSTB_CLI_INFO)lInfo.get(0)).user_name);
	}
}
