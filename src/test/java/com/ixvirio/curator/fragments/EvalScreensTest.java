package com.ixvirio.curator.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.ixvirio.curator.R;
import com.ixvirio.hotspot.actions.HotspotConnectivityActions;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.EvalModeManager;
import com.ixvirio.hotspot.service.EvalModeReason;
import com.ixvirio.hotspot.service.HotspotPolicy;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.hotspot.service.ScanEntry;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The eval pages with the service running in eval mode, turned on by a downloaded policy. Only
 * onCreate runs: startup past the licence check never completes, and the eval pages do not need it.
 */
@RunWith(RobolectricTestRunner.class)
public class EvalScreensTest {
	private HotspotService service;
	private final SSID cafe = new SSID(SSID.toHex("Cafe"), "001122aabbcc", false);

	@Before
	public void startServiceInEvalMode() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		NSDictionary policy = new NSDictionary();
		policy.put("eval-mode-on", true);
		PropertyListParser.saveAsXML(policy, new File(app.getFilesDir(), HotspotPolicy.POLICY_FILE));
		app.getSharedPreferences("hotspotservice", 0).edit().putInt("global-tc-accepted", 1).commit();
		service = Robolectric.buildService(HotspotService.class).create().get();
		assertTrue(service.isEvalModeEnabled());
	}

	private View show(Fragment page) {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		return page.getView();
	}

	private static String text(View row, int id) {
		TextView tv = (TextView) row.findViewById(id);
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
	}

	private static View listRow(View page, int listId, int position) {
		ListView list = (ListView) page.findViewById(listId);
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void activityPageListsRecordedEventsNewestFirst() {
		View page = show(new EvalActivityFragment());
		ListView list = (ListView) page.findViewById(R.id.eval_history_list);
		assertEquals(0, list.getAdapter().getCount());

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
		assertEquals("Wi-Fi - waiting for first update", text(wifi, R.id.eval_list_view_title));
		assertEquals("General - waiting for first update",
				text(page.findViewById(R.id.eval_general_status), R.id.eval_list_view_title));

		EvalModeManager.addWifiStatsEvent(service, cafe, 0.3, 10);
		EvalModeManager.addWifiStatsEvent(service, cafe, 0.8, 30);
		EvalModeManager.addMobileStatsEvent(service, "LTE", 0.9, 20);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(null, text(wifi, R.id.eval_list_view_title));
		assertEquals("Cafe", text(wifi, R.id.eval_list_view_detail));
		assertEquals("Quality: High", text(wifi, R.id.eval_list_view_line1));
		View mobile = page.findViewById(R.id.eval_mobile_status);
		assertEquals("(LTE)", text(mobile, R.id.eval_list_view_detail2));
		assertEquals("Quality: High", text(mobile, R.id.eval_list_view_line1));
		assertEquals("Preference: Best performance",
				text(page.findViewById(R.id.eval_general_status), R.id.eval_list_view_line1));
	}

	@Test
	public void scanListShowsOneRowPerNetworkCvnFirst() {
		View page = show(new EvalStatusFragment());
		assertEquals(0, ((ListView) page.findViewById(R.id.eval_scan_list)).getAdapter().getCount());
		EvalModeManager.reportScanning(service, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Not Scanning", text(page, R.id.eval_scanlist_disabled_label));

		SSID home = new SSID(SSID.toHex("Home"), "66778899aabb", true);
		HotspotConnectivityActions.getInstance().setScanList(Arrays.asList(
				new ScanEntry(cafe, "001122aabbcc", "[ESS]", -50, 1L),
				new ScanEntry(cafe, "001122aabbcd", "[ESS]", -70, 1L),
				new ScanEntry(home, "66778899aabb", "[WPA2-PSK-CCMP][ESS]", -80, 1L).setManaged(true)));
		service.sendBroadcast(new Intent(HotspotConnectivityActions.SCANLIST_UPDATE).setPackage(service.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, ((ListView) page.findViewById(R.id.eval_scan_list)).getAdapter().getCount());
		View first = listRow(page, R.id.eval_scan_list, 0);
		assertEquals("Home", text(first, R.id.eval_scanlist_view_title));
		assertEquals("-80 dBm, secure", text(first, R.id.eval_scanlist_view_status));
		assertEquals("In CVN", text(first, R.id.eval_scanlist_view_detail));
		View second = listRow(page, R.id.eval_scan_list, 1);
		assertEquals("Cafe (2 APs)", text(second, R.id.eval_scanlist_view_title));
		assertEquals("-50 dBm, open", text(second, R.id.eval_scanlist_view_status));
	}
}
