/*
 * Runs the Hotspot engine against a local DS server, started once for the class from a state JSON
 * holding one network (the cafe SSID, tied to provider 7 with its terms) and one provider user.
 * Tests cover account creation and checks, credential storage, the terms, login and logout
 * sequence seen through local broadcasts, a ping test to loopback and an aggregate report the
 * server records in its state file. deadEngine aims at a port with nothing listening, so its calls
 * show the failure results.
 */
package com.ixvirio.hotspot.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The engine against the stand-in DS server (stubs/server), started here on a free port. The
 * licence check is HotspotService's; these tests build the engine themselves, without a key.
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotTest
{
	/**
	 * Hex form of the SSID: the network key in the server's state and the ssid extra every outcome
	 * broadcast must carry.
	 */
	private static final String CAFE = new SSID("CafeNet".getBytes(StandardCharsets.UTF_8)).getHexSsid();
	private static final String BSSID = "001122334455";
	private static DsServerStandIn sServer;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// Provider 7 knows one user with one password; the test first stores a wrong one to see a
		// refusal.
		sServer = new DsServerStandIn("{\"networks\": {\"" + CAFE + "\": {\"cpid\": 7, \"terms\": \"Be kind.\"}},"
				+ " \"providers\": {\"7\": {\"alice\": \"secret\"}}}");
	}

	@AfterClass
	public static void stopServer()
	{
		sServer.close();
	}

	private static Hotspot engine()
	{
		return DsServerStandIn.engine(sServer.url);
	}

	private static Hotspot deadEngine() throws Exception
	{
		// A socket bound to port 0 gets a free port and is closed when the try block ends, so
		// nothing listens there afterwards.
		try (ServerSocket s = new ServerSocket(0))
		{
			return DsServerStandIn.engine("http://127.0.0.1:" + s.getLocalPort());
		}
	}

	/** Logs in at the cafe network and waits for the outcome the engine broadcasts. */
	private static String login(Hotspot h) throws Exception
	{
		// Listening starts before the login so no broadcast is missed.
		List<Intent> sent = listen();
		h.hotspotLogin(new SSID(CAFE), BSSID);
		// Index 1 skips the first broadcast and returns the second one, the outcome.
		return awaitAction(sent, 1);
	}

	/** What the engine broadcasts from now on, on the app's LocalBroadcastManager. */
	private static List<Intent> listen()
	{
		final List<Intent> sent = new ArrayList<Intent>();
		IntentFilter filter = new IntentFilter();
		for (String a : new String[] { "LOGIN_STARTED", "LOGIN_FAILED", "LOGIN_SUCCESSFUL", "LOGIN_NEED_TC_ACCEPT", "LOGOUT_STARTED", "LOGOUT_COMPLETED" })
		{
			filter.addAction("com.ixvirio.hotspot." + a);
		}
		// Each call registers its own receiver and list, so separate waits never share indexes.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				sent.add(intent);
			}
		}, filter);
		return sent;
	}

	private static String awaitAction(List<Intent> sent, int index) throws Exception
	{
		// Polls up to 200 times at 50 ms, about ten seconds, idling the main looper each round so
		// broadcasts posted from the engine's threads are delivered.
		for (int i = 0; i < 200; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (sent.size() > index)
			{
				assertEquals(CAFE, sent.get(index).getStringExtra("ssid"));
				// Stripping the common action prefix lets tests compare short names such as
				// LOGIN_FAILED.
				return sent.get(index).getAction().replace("com.ixvirio.hotspot.", "");
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no broadcast");
	}

	@Test
	public void accountCredentialTermsThenLoginAndLogout() throws Exception
	{
		Hotspot h = engine();
		// 0 means created; the same name again gets 409, and the existence check with a wrong
		// password gets 403.
		assertEquals(0, h.hotspotAccountCreate("ann@example.com", "pw", true));
		assertEquals(409, h.hotspotAccountCreate("ann@example.com", "other", true));
		assertEquals(403, h.hotspotAccountExists("ann@example.com", "wrong"));
		assertEquals(0, h.hotspotAccountExists("ann@example.com", "pw"));
		assertTrue(h.hotspotCredentialAdd(7, "alice", "not-the-password"));

		byte[] cafe = new SSID(CAFE).getBytes();
		// With the terms unaccepted the login stops at LOGIN_NEED_TC_ACCEPT; after the terms are
		// fetched and accepted the next login reaches the provider.
		assertEquals("LOGIN_NEED_TC_ACCEPT", login(h));
		assertEquals("Be kind.", h.hotspotGetTC(cafe, BSSID));
		assertTrue(h.hotspotAcceptTC(cafe, BSSID));

		// the provider refuses the wrong password
		assertEquals("LOGIN_FAILED", login(h));
		assertFalse(h.hotspotCanLogout());

		assertTrue(h.hotspotCredentialEdit(7, "alice", "secret"));
		assertEquals("LOGIN_SUCCESSFUL", login(h));
		// A new engine is asked, so the logged-in state is expected to be visible beyond the
		// instance that logged in.
		assertTrue(engine().hotspotCanLogout());

		List<Intent> sent = listen();
		h.hotspotLogout(null);
		// Logout also broadcasts twice; the second broadcast is LOGOUT_COMPLETED.
		assertEquals("LOGOUT_COMPLETED", awaitAction(sent, 1));
		assertFalse(h.hotspotCanLogout());
	}

	@Test
	public void pingTestTimesRealEchoes() throws Exception
	{
		// 5 and 2 give 5 × 2 = 10 legacy pings, and loopback answers all ten.
		EchoResults er = engine().hotspotPingTest("127.0.0.1", 5, 2, true, -1);
		assertTrue(er.valid());
		assertEquals(10, er.getLegacyPings());
		assertEquals(10, er.getLegacySuccess());
		assertTrue(er.getLegacyAvg() > 0);
		assertTrue(er.bandwidth() > 0);
		assertTrue(er.congestionScore() > 0.9);

		// Against the dead engine the results are invalid, with a congestion score of 0.0 and a
		// bandwidth score of 1.0.
		EchoResults none = deadEngine().hotspotPingTest("127.0.0.1", 3, 1, false, -1);
		assertFalse(none.valid());
		assertEquals(0.0, none.congestionScore(), 0);
		assertEquals(1.0, none.bandwidthScore(), 0);
	}

	@Test
	public void aggregateReportIsRecordedByTheServer() throws Exception
	{
		// The header is added to HotspotHttp for every later request, so it is cleared again once
		// both reports are sent.
		HotspotHttp.addAliveCheckHeader("X-DS-AGGREGATE", "{\"tos\":42}");
		assertEquals(0, engine().hotspotAggregateReport(RuntimeEnvironment.getApplication(), false));
		// A negative result marks a report that could not be sent.
		assertTrue(deadEngine().hotspotAggregateReport(RuntimeEnvironment.getApplication(), false) < 0);
		HotspotHttp.clearAliveCheckHeaders();

		JSONArray reports = sServer.state().getJSONArray("aggregates");
		// The server appends every report, so the last entry is the latest one, carrying 42 from
		// the header's JSON.
		assertEquals(42, reports.getJSONObject(reports.length() - 1).getJSONObject("report").getInt("tos"));
	}
}
