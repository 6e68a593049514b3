package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.ixvirio.hotspot.core.DsServerStandIn;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The scan list and the connection manager over the scan results of a shadow WifiManager: Cafe,
 * Bistro and the WPA network Mill Secure are in the profile database the service downloads from
 * the DS servers' stand-in, Open is not, Faint is below the policy's RSSI floor.
 */
@RunWith(RobolectricTestRunner.class)
public class IntelligentNetworkManagerTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	private DsServerStandIn server;
	private ServiceController<HotspotService> controller;
	private HotspotService service;
	private final ScanList sl = new ScanList();

	@Before
	public void setUp() throws Exception
	{
		// the servers know Cafe, Bistro and Mill Secure with its psk, where provider 7's accounts
		// log in; their policy lets the profile database come over mobile
		server = new DsServerStandIn("{\"networks\": {\"" + hex("Cafe") + "\": {\"cpid\": 7}, \"" + hex("Bistro")
				+ "\": {\"cpid\": 7}, \"" + hex("Mill Secure") + "\": {\"cpid\": 7, \"psk\": \"mill-pass\"}}, \"providers\": {\"7\": {\"ann\": \"pw\"}}, \"policy\": \"<plist version='1.0'><dict>"
				+ "<key>initial-db-download-on-cellular</key><true/></dict></plist>\"}");
		// a signed-up user: terms accepted, and the servers' policy downloaded at registration
		app.getSharedPreferences("hotspotservice", 0).edit().putInt("global-tc-accepted", 1).commit();
		app.getSharedPreferences("hotspot", 0).edit().putBoolean("signup-complete", true).commit();
		assertTrue(DsServerStandIn.engine(server.url).doConfigUpdate(new Hotspot.CoreConfiguration()));
		sl.clear(); // one list for the whole process, so it outlives a test
		controller = Robolectric.buildService(HotspotService.class);
		Hotspot engine = DsServerStandIn.engineIn(controller.get(), server.url);
		service = controller.create().get();
		// the rest of the start-up, which the handed-in engine skips
		ReflectionHelpers.setField(service, "mOftSeenStore", HND.getInstance().getStore());
		assertEquals(0, engine.hotspotAccountCreate("me", "pw", true));
		assertTrue(engine.hotspotCredentialAdd(7, "ann", "pw"));
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), new LinkProperties());
		service.doDbUpdateCheck();
	}

	@After
	public void tearDown()
	{
		controller.destroy();
		server.close();
	}

	private static String hex(String name)
	{
		return SSID.toHex(name).toLowerCase();
	}

	/** Sets the shadow's scan results (Mill Secure's WPA) and has the service take them in, times times. */
	private void scan(int times, String... nameBssidRssi)
	{
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (int i = 0; i < nameBssidRssi.length; i += 3)
		{
			ScanResult sr = ShadowScanResult.newInstance(nameBssidRssi[i], nameBssidRssi[i + 1],
					nameBssidRssi[i].equals("Mill Secure") ? "[WPA2-PSK-CCMP][ESS]" : "[ESS]",
					Integer.parseInt(nameBssidRssi[i + 2]), 2412);
			sr.timestamp = SystemClock.elapsedRealtime() * 1000;
			results.add(sr);
		}
		shadowOf(wm).setScanResults(results);
		for (int i = 0; i < times; i++)
		{
			service.processScanResults();
		}
	}

	private String names(List<ScanEntry> entries)
	{
		StringBuilder b = new StringBuilder();
		for (ScanEntry e : entries)
		{
			b.append(e.ssid).append(e.isBlacklisted() ? "!" : "").append(' ');
		}
		return b.toString().trim();
	}

	@Test
	public void scanListKeepsNetworksByThePolicysHysteresisAndRanksManagedFirst() throws Exception
	{
		String[] all = { "Cafe", "00:00:00:00:00:01", "-75", "Bistro", "00:00:00:00:00:02", "-60",
				"Open", "00:00:00:00:00:03", "-40", "Faint", "00:00:00:00:00:04", "-95" };
		scan(2, all);
		assertEquals("", names(sl.getActive()));
		scan(1, all);
		assertEquals("Bistro Cafe Open", names(sl.getActive()));
		assertTrue(sl.entry(SSID.fromSsidString("Cafe"), null).isManaged());
		IHotspotService api = IHotspotService.Stub.asInterface(service.onBind(new Intent()));
		assertTrue(api.isInProfileDB(hex("Cafe"), "000000000001"));
		assertTrue(api.isInProfileDB(hex("Bistro"), "000000000002"));
		assertFalse(api.isInProfileDB(hex("Open"), "000000000003"));

		assertEquals(-1.0, sl.estimatedScore(SSID.fromSsidString("Cafe"), "000000000001"), 0.0);
		sl.updateScores(SSID.fromSsidString("Cafe"), "000000000001", 0, 0, 0, 0.8);
		sl.updateScores(SSID.fromSsidString("Cafe"), "000000000001", 0, 0, 0, 0.4);
		assertEquals(0.7, sl.estimatedScore(SSID.fromSsidString("Cafe"), "000000000001"), 1e-9);

		sl.setBlacklisted(SSID.fromSsidString("Bistro"), "000000000002");
		assertTrue(sl.isBlacklisted(SSID.fromSsidString("Bistro"), null));
		assertEquals("Cafe Bistro! Open", names(sl.getActive()));
		assertTrue(sl.clearBlacklist());
		assertEquals("Bistro Cafe Open", names(sl.getActive()));

		// Open missed once stays; missed twice it goes
		String[] without = { all[0], all[1], all[2], all[3], all[4], all[5] };
		scan(1, without);
		assertEquals("Bistro Cafe Open", names(sl.getActive()));
		scan(1, without);
		assertEquals("Bistro Cafe", names(sl.getActive()));
	}

	@Test
	public void onMobileTheStrongestManagedNetworkIsWeighedAgainstMobile()
	{
		// prefer Wi-Fi: mobile weighs half and motion detection is off
		IntelligentNetworkManager.setConnectivityPreference(app, 0.25);
		scan(3, "Cafe", "00:00:00:00:00:01", "-75", "Bistro", "00:00:00:00:00:02", "-60",
				"Open", "00:00:00:00:00:03", "-40");
		SSID bistro = SSID.fromSsidString("Bistro");
		IntelligentNetworkManager inm = service.getIntelligentNetworkManager();

		// Bistro scores (0.95 + 0.1) / 2 with its history, below mobile's 0.5 * 1.0 + pad 0.1
		sl.updateScores(bistro, "000000000002", 0, 0, 0, 0.1);
		inm.setCurrentMobileQoS(app, 1.0);
		inm.evaluateNetwork();
		assertEquals("Managed WiFi available (Bistro/000000000002[open]); staying on non-LTE", inm.lastDecision());
		assertEquals(null, sl.insertedSsid());

		inm.setCurrentMobileQoS(app, 0.3);
		inm.evaluateNetwork();
		assertEquals("Trying to switch to Bistro/000000000002[open]", inm.lastDecision());
		assertEquals(bistro.getHexSsid(), sl.insertedSsid().getHexSsid());
		assertTrue(service.isNetworkConfigured(bistro, false));

		// a network the user configured on the device vetoes switching; the inserted one goes
		WifiConfiguration home = new WifiConfiguration();
		home.SSID = "\"Home\"";
		wm.addNetwork(home);
		scan(3, "Bistro", "00:00:00:00:00:02", "-60", "Home", "00:00:00:00:00:05", "-80");
		IntelligentNetworkManager restarted = new IntelligentNetworkManager(service);
		restarted.evaluateNetwork();
		assertEquals("No managed WiFi networks; staying on mobile", restarted.lastDecision());
		assertFalse(service.isNetworkConfigured(bistro, false));
	}

	@Test
	public void onPoorMobileTheServiceSwitchesToTheBetterManagedNetworkAndLogsInThere() throws Exception
	{
		IntelligentNetworkManager.setConnectivityPreference(app, 0.25);
		scan(3, "Mill Secure", "00:00:00:00:00:06", "-75", "Bistro", "00:00:00:00:00:02", "-60",
				"Open", "00:00:00:00:00:03", "-40");
		service.getIntelligentNetworkManager().setCurrentMobileQoS(app, 0.3);
		service.getIntelligentNetworkManager().evaluateNetwork();
		boolean decided = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
		{
			decided |= "DECISION: Trying to switch to Bistro/000000000002[open]".equals(item.msg);
		}
		assertTrue(decided);

		// the device joins Bistro and the agent wakes the service
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("Bistro");
		shadowOf(info).setBSSID("00:00:00:00:00:02");
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wm).setConnectionInfo(info);
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
		Network wifi = null;
		for (Network n : cm.getAllNetworks())
		{
			wifi = cm.getNetworkInfo(n).getType() == ConnectivityManager.TYPE_WIFI ? n : wifi;
		}
		shadowOf(cm).setLinkProperties(wifi, new LinkProperties());
		shadowOf(app).clearStartedServices();
		new HotspotAgent().onReceive(app,
				new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni));
		controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);

		// the system answers the service's request for the Wi-Fi network; the service logs in there
		ConnectivityManager.NetworkCallback request = null;
		JSONObject sessions = null;
		for (int i = 0; i < 200 && (sessions == null || sessions.length() == 0); i++)
		{
			Thread.sleep(25);
			if (request == null && (request = ReflectionHelpers.getField(service, "mNetworkCallback")) != null)
			{
				request.onAvailable(wifi);
			}
			sessions = server.state().optJSONObject("sessions");
		}
		JSONObject session = sessions.getJSONObject(sessions.keys().next());
		assertEquals(hex("Bistro"), session.getString("ssid"));
		assertEquals("ann", session.getString("user"));

		// that first login set up the internal database; the next schedules the profile update,
		// which the scheduler's alarm runs; the database's networks stay managed
		new HotspotAgent().onReceive(app, new Intent(HotspotService.DO_LOGIN));
		controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		for (int i = 0; i < 50 && app.getSharedPreferences("hotspotservice", 0).getLong(ProfileUpdate.LAST_UPDATE, 0) == 0; i++)
		{
			Thread.sleep(200);
			ConnectivityManager.NetworkCallback current = ReflectionHelpers.getField(service, "mNetworkCallback");
			if (current != null && current != request)
			{
				(request = current).onAvailable(wifi);
			}
			new HotspotAgent().onReceive(app, new Intent("com.ixvirio.hotspot.SchedulerAlarmEvent"));
			controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		}
		assertTrue(ShadowLog.getLogs().toString().contains("running " + HotspotProfileUpdateTask.TYPE));
		assertTrue(sl.entry(SSID.fromSsidString("Mill Secure"), null).isManaged());
		assertFalse(sl.entry(SSID.fromSsidString("Open"), null).isManaged());

		// on Bistro the manager notes the network it is on; back on mobile out of Bistro's reach,
		// it switches to Mill Secure with the database's psk
		IntelligentNetworkManager inm = service.getIntelligentNetworkManager();
		inm.evaluateNetwork();
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		scan(2, "Mill Secure", "00:00:00:00:00:06", "-75", "Open", "00:00:00:00:00:03", "-40");
		inm.evaluateNetwork();
		assertEquals("Trying to switch to Mill Secure/000000000006[secure]", inm.lastDecision());
		String psk = null;
		for (WifiConfiguration c : wm.getConfiguredNetworks())
		{
			psk = "\"Mill Secure\"".equals(c.SSID) ? c.preSharedKey : psk;
		}
		assertEquals("\"mill-pass\"", psk);
	}
}
