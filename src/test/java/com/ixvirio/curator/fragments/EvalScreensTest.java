/*
 * Robolectric tests of the eval pages: the activity history list, the status rows, and the scan
 * list with its per-network dialog. Before each test, a policy file and accepted terms are
 * written, the process-wide scan list is cleared, and the service is created. Tests then feed
 * events through EvalModeManager or broadcasts through HotspotAgent. They drain the main looper
 * before reading rows straight from the list adapters.
 */
package com.ixvirio.curator.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.ixvirio.curator.R;
import com.ixvirio.curator.standardDialogs.eval.EvalScanlistDialog;
import com.ixvirio.hotspot.core.DsServerStandIn;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.EvalModeManager;
import com.ixvirio.hotspot.service.EvalModeReason;
import com.ixvirio.hotspot.service.HotspotAgent;
import com.ixvirio.hotspot.service.HotspotPolicy;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.hotspot.service.ScanList;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;

/**
 * The eval pages with the service running in eval mode, turned on by a downloaded policy whose
 * scheduler period of 0 has each scheduler run find the scan task due. The service is handed the
 * engine behind the licence check (no server behind it) before it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class EvalScreensTest {
	/**
	 * Kept so agent() can hand later start intents to the same service instance.
	 */
	private ServiceController<HotspotService> sc;
	private HotspotService service;
	/**
	 * Network passed to the event calls; its name Cafe is what the status row's detail shows.
	 */
	private final SSID cafe = new SSID(SSID.toHex("Cafe"), "001122aabbcc", false);

	@Before
	public void startServiceInEvalMode() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		NSDictionary policy = new NSDictionary();
		policy.put("eval-mode-on", true);
		policy.put("scheduler-alarm-period", 0);
		// Written before create() so the service starts with eval mode on, which the assert below
		// checks.
		PropertyListParser.saveAsXML(policy, new File(app.getFilesDir(), HotspotPolicy.POLICY_FILE));
		app.getSharedPreferences("hotspotservice", 0).edit().putInt("global-tc-accepted", 1).commit();
		new ScanList().clear(); // one list for the whole process, so it outlives a test
		sc = Robolectric.buildService(HotspotService.class);
		// Set on the not-yet-created service, so creation uses this engine.
		DsServerStandIn.engineIn(sc.get(), "http://localhost:9");
		service = sc.create().get();
		assertTrue(service.isEvalModeEnabled());
	}

	private View show(Fragment page) {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// commitNow attaches the fragment at once and the drain runs posted work, so getView is
		// not null on return.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		return page.getView();
	}

	private static String text(View row, int id) {
		TextView tv = (TextView) row.findViewById(id);
		// Gives null for a hidden view, so a test can assert that a row part is not shown.
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
	}

	private static View listRow(View page, int listId, int position) {
		ListView list = (ListView) page.findViewById(listId);
		// Builds the row from the adapter with no recycled view, so rows off screen can be read as
		// well.
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void activityPageListsRecordedEventsNewestFirst() {
		View page = show(new EvalActivityFragment());
		ListView list = (ListView) page.findViewById(R.id.eval_history_list);
		assertEquals(0, list.getAdapter().getCount());

		// Two events in order; the later login failure is expected at position 0, newest first.
		EvalModeManager.processReason(service, EvalModeReason.REASON_SWITCHING_TO_WIFI, cafe, 1000L, 0.2);
		EvalModeManager.processHotspotAction("LOGIN_FAILED", cafe, service);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, list.getAdapter().getCount());
		View newest = listRow(page, R.id.eval_history_list, 0);
		assertEquals("Hotspot login", text(newest, R.id.eval_list_view_title));
		assertEquals("Login failed", text(newest, R.id.eval_list_view_line1));
		assertEquals("Switch to Wi-Fi",
				text(listRow(page, R.id.eval_history_list, 1), R.id.eval_list_view_title));
	}

	@Test
	public void statusPageShowsTheLatestStatusRows() {
		View page = show(new EvalStatusFragment());
		View wifi = page.findViewById(R.id.eval_wifi_status);
		// Before any stats event, the rows show placeholder titles.
		assertEquals("Wi-Fi - waiting for first update", text(wifi, R.id.eval_list_view_title));
		assertEquals("General - waiting for first update",
				text(page.findViewById(R.id.eval_general_status), R.id.eval_list_view_title));

		EvalModeManager.addWifiStatsEvent(service, cafe, 0.3, 10);
		EvalModeManager.addWifiStatsEvent(service, cafe, 0.8, 30);
		EvalModeManager.addMobileStatsEvent(service, "LTE", 0.9, 20);
		shadowOf(Looper.getMainLooper()).idle();

		// Once a Wi-Fi event arrives, the title is hidden and the detail and quality lines show
		// instead.
		assertEquals(null, text(wifi, R.id.eval_list_view_title));
		assertEquals("Cafe", text(wifi, R.id.eval_list_view_detail));
		assertEquals("Quality: High", text(wifi, R.id.eval_list_view_line1));
		View mobile = page.findViewById(R.id.eval_mobile_status);
		assertEquals("(LTE)", text(mobile, R.id.eval_list_view_detail2));
		assertEquals("Quality: High", text(mobile, R.id.eval_list_view_line1));
		assertEquals("Preference: Best performance",
				text(page.findViewById(R.id.eval_general_status), R.id.eval_list_view_line1));
	}

	private static ScanResult scan(String ssid, String bssid, String capabilities, int rssi) {
		ScanResult sr = ShadowScanResult.newInstance(ssid, bssid, capabilities, rssi, 2412);
		// ScanResult.timestamp is in microseconds since boot, so this marks each result as seen
		// now.
		sr.timestamp = SystemClock.elapsedRealtime() * 1000;
		return sr;
	}

	/** The service intent HotspotAgent starts for the broadcast, handed to the service. */
	private void agent(Intent broadcast) {
		Application app = RuntimeEnvironment.getApplication();
		new HotspotAgent().onReceive(app, broadcast);
		// Takes the service intent the receiver started and delivers it with start id 1 to the
		// same service.
		sc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
	}

	/** The titles of the scan list's rows. */
	private static String titles(View page) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < ((ListView) page.findViewById(R.id.eval_scan_list)).getAdapter().getCount(); i++)
			b.append(i > 0 ? ", " : "").append(text(listRow(page, R.id.eval_scan_list, i), R.id.eval_scanlist_view_title));
		return b.toString();
	}

	/** The message of the scan-list dialog a tap on the row opens. */
	private static String tap(View row) {
		row.performClick();
		// The row's click starts EvalScanlistDialog; building that activity from the started
		// intent shows the alert whose title and message are joined with "|".
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Robolectric.buildActivity(EvalScanlistDialog.class, open).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
	}

	@Test
	public void scanListShowsTheServicesScansAndEachRowOpensItsNetwork() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Location permissions are granted before scan results are read.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), new LinkProperties());
		// Two Cafe BSSIDs are expected to merge into one row, "Cafe (2 APs)", showing -50 dBm; a
		// bare [ESS] reads as open and WPA2 as secure.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(
				scan("Cafe", "00:11:22:aa:bb:cc", "[ESS]", -50), scan("Cafe", "00:11:22:aa:bb:cd", "[ESS]", -70),
				scan("Park", "00:11:22:aa:bb:ce", "[ESS]", -60),
				scan("Home", "66:77:88:99:aa:bb", "[WPA2-PSK-CCMP][ESS]", -80)));
		View page = show(new EvalStatusFragment());

		// Wi-Fi on, then the scheduler's alarm runs the scan task until the networks pass the hysteresis
		agent(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		// For at most 20 s, every 200 ms, a scheduler alarm goes through the agent to the service
		// until the titles match.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end && !"Cafe (2 APs), Park, Home".equals(titles(page))) {
			Thread.sleep(200);
			agent(new Intent("com.ixvirio.hotspot.SchedulerAlarmEvent"));
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals("Cafe (2 APs), Park, Home", titles(page));
		View first = listRow(page, R.id.eval_scan_list, 0);
		assertEquals("-50 dBm, open", text(first, R.id.eval_scanlist_view_status));
		assertEquals("Not in CVN", text(first, R.id.eval_scanlist_view_detail));
		// Home is expected third, after Park.
		View home = listRow(page, R.id.eval_scan_list, 2);
		assertEquals("-80 dBm, secure", text(home, R.id.eval_scanlist_view_status));

		// The dialog lists both Cafe access points, with their BSSIDs written without colons.
		assertEquals("Cafe|-50 dBm, open\nNot in CVN\nAccess points: 001122aabbcc, 001122aabbcd\nNot blacklisted", tap(first));
		assertEquals("Home|-80 dBm, secure\nNot in CVN\nAccess points: 66778899aabb\nNot blacklisted", tap(home));
	}
}
