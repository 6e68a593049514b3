package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.ixvirio.hotspot.core.DsServerStandIn;
import com.ixvirio.hotspot.core.SSID;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

/**
 * The scan list and the connection manager over the scan results of a shadow WifiManager: Cafe
 * and Bistro are in the profile database, Open is not, Faint is below the policy's RSSI floor.
 */
@RunWith(RobolectricTestRunner.class)
public class IntelligentNetworkManagerTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	private HotspotService service;
	private final ScanList sl = new ScanList();

	@Before
	public void setUp() throws Exception
	{
		assertTrue(HotspotDB.setupDatabase(app));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(HotspotDB.DATABASE_NAME).getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		for (String name : new String[] { "Cafe", "Bistro" })
		{
			ContentValues cv = new ContentValues();
			cv.put("ssid", SSID.toHex(name));
			cv.put("cpid", 7);
			db.insert(HotspotDB.PROFILE_TABLE, null, cv);
		}
		db.close();
		sl.clear(); // one list for the whole process, so it outlives a test
		service = Robolectric.buildService(HotspotService.class).create().get();
		DsServerStandIn.engineIn(service, "http://127.0.0.1:9"); // the engine behind the licence check, no server
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), new LinkProperties());
	}

	/** Sets the shadow's scan results and has the service take them in, times times. */
	private void scan(int times, String... nameBssidRssi)
	{
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (int i = 0; i < nameBssidRssi.length; i += 3)
		{
			ScanResult sr = ShadowScanResult.newInstance(nameBssidRssi[i], nameBssidRssi[i + 1], "[ESS]",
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
	public void scanListKeepsNetworksByThePolicysHysteresisAndRanksManagedFirst()
	{
		String[] all = { "Cafe", "00:00:00:00:00:01", "-75", "Bistro", "00:00:00:00:00:02", "-60",
				"Open", "00:00:00:00:00:03", "-40", "Faint", "00:00:00:00:00:04", "-95" };
		scan(2, all);
		assertEquals("", names(sl.getActive()));
		scan(1, all);
		assertEquals("Bistro Cafe Open", names(sl.getActive()));
		assertTrue(sl.entry(SSID.fromSsidString("Cafe"), null).isManaged());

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
}
