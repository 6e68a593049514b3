/*
 * Records eval events through EvalModeManager and reads them back through EvalProviderHelper.
 * Events come back newest first, queries can start after or before a given event id, and the
 * latest Wi-Fi or mobile status queries pick the newest event of their type. Recording a system
 * change and reporting scanning also send broadcasts. Each test starts from an empty store, as its
 * first assertions check.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.NetworkInfo;

import com.ixvirio.evalmode.EvalEventData;
import com.ixvirio.evalmode.EvalProviderHelper;
import com.ixvirio.hotspot.core.SSID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EvalModeManagerTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Built from the name's hex, a BSSID and false; it is the network in every event below.
	 */
	private final SSID cafe = new SSID(SSID.toHex("Cafe"), "001122aabbcc", false);

	@Test
	public void recordedEventsComeBackNewestFirst()
	{
		assertTrue(EvalProviderHelper.getLatestEvents(app, 10).isEmpty());
		// 1000L becomes the decision's event time and 0.2 its connection preference.
		EvalModeManager.processReason(app, EvalModeReason.REASON_SWITCHING_TO_WIFI, cafe, 1000L, 0.2);
		EvalModeManager.processHotspotAction("LOGIN_FAILED", cafe, app);
		EvalModeManager.processOsNetworkInfo(NetworkInfo.DetailedState.CONNECTED, app);

		List<EvalEventData> all = EvalProviderHelper.getLatestEvents(app, 10);
		assertEquals(3, all.size());
		// Newest first: the system change, recorded last, is at index 0 and the decision, recorded
		// first, at index 2.
		EvalEventData system = all.get(0), login = all.get(1), decision = all.get(2);
		assertEquals(EvalEventData.EVAL_MSG_TYPE_SYSTEM_CHANGE, system.evalEventType);
		assertEquals("CONNECTED", system.evalSystemDesc);
		assertEquals("Login failed", login.evalEventReason);
		// later events carry the preference of the latest decision
		assertEquals(0.2, login.evalConnPref, 1e-9);
		assertEquals(EvalEventData.EVAL_MSG_TYPE_DECISION, decision.evalEventType);
		assertEquals(EvalModeReason.REASON_SWITCHING_TO_WIFI.decision, decision.evalEventDecision);
		assertEquals(1000L, decision.evalEventTime);
		assertEquals("Cafe", decision.evalSsid);

		// From the decision's id, only the two later events come back, again newest first.
		List<EvalEventData> newer = EvalProviderHelper.getLatestEventsFromId(app, decision.evalEventId);
		assertEquals(2, newer.size());
		assertEquals(system.evalEventId, newer.get(0).evalEventId);
		// One event older than the system change is the login event.
		List<EvalEventData> older = EvalProviderHelper.getOlderEventsFromId(app, 1, system.evalEventId);
		assertEquals(1, older.size());
		assertEquals(login.evalEventId, older.get(0).evalEventId);
		// A null context gives null rather than an empty list.
		assertNull(EvalProviderHelper.getLatestEvents(null, 10));
	}

	@Test
	public void latestStatusQueriesReturnTheLatestOfTheirType()
	{
		// Before any Wi-Fi stats event the latest Wi-Fi status is null.
		assertNull(EvalProviderHelper.getLatestWifiStatus(app));
		EvalModeManager.addWifiStatsEvent(app, cafe, 0.3, 10);
		EvalModeManager.addMobileStatsEvent(app, "LTE", 0.6, 20);
		EvalModeManager.processHotspotAction("LOGIN_SUCCESSFUL", cafe, app);
		EvalModeManager.addWifiStatsEvent(app, cafe, 0.8, 30);
		EvalModeManager.processBlackhole("BHA_ACTION", 6, app);

		// The second Wi-Fi event (0.8, 30) wins over the first, and it is on the CVN because it
		// follows the successful login.
		EvalEventData wifi = EvalProviderHelper.getLatestWifiStatus(app);
		assertEquals(0.8, wifi.signalStrength, 1e-9);
		assertEquals(30, wifi.throughput, 1e-9);
		assertTrue(wifi.isCvn);
		// the Wi-Fi event before the login is not on the CVN
		assertFalse(EvalProviderHelper.getOlderEventsFromId(app, 10, wifi.evalEventId).get(2).isCvn);
		EvalEventData mobile = EvalProviderHelper.getLatestMobileStatus(app);
		assertEquals("LTE", mobile.mobileProtocol);
		assertEquals(0.6, mobile.signalStrength, 1e-9);
		// The newest event is the blackhole one, and its reason text is checked.
		assertEquals("Traffic sufficient", EvalProviderHelper.getLatestEvents(app, 1).get(0).evalEventReason);
	}

	@Test
	public void recordingAndScanningAreBroadcast()
	{
		// 3 matches WifiManager.WIFI_STATE_ENABLED and is recorded as a system change described as
		// Enabled.
		EvalModeManager.processWifiOnOff(3, app);
		EvalModeManager.reportScanning(app, true);

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Exactly two broadcasts: the update for the recorded event, then the scanning notice.
		assertEquals(2, sent.size());
		assertEquals("com.ixvirio.hotspot.EvalModeManager.EvalUpdate", sent.get(0).getAction());
		assertEquals(EvalEventData.EVAL_MSG_TYPE_SYSTEM_CHANGE, sent.get(0).getIntExtra("eval-msg-type", -1));
		assertEquals("com.ixvirio.hotspot.EvalModeManager.EvalScanning", sent.get(1).getAction());
		assertTrue(sent.get(1).getBooleanExtra("eval-scanning-started", false));
		assertEquals("Enabled", EvalProviderHelper.getLatestEvents(app, 1).get(0).evalSystemDesc);
	}
}
