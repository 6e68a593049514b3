/*
 * Robolectric test that opens the settings screen over a created HotspotService and clicks each
 * preference. Each click's effect is checked in the service's policy, shared preferences,
 * notifications, clipboard, started activities and the DsServerStandIn server's account state. The
 * test seeds the profile database and Wi-Fi configurations, signs an engine in, and registers the
 * service's own binder for bindService before opening the screen. The helpers await, click and
 * opened drain the main looper between steps. Teardown must run in a fixed order: screen, then
 * service, then server.
 */
package com.ixvirio.curator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.ixvirio.hotspot.bha.BlackholeSettingsActivity;
import com.ixvirio.hotspot.core.DsServerStandIn;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.HotspotDB;
import com.ixvirio.hotspot.service.HotspotPolicy;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.hotspot.service.HysteresisHelper;
import com.ixvirio.hotspot.service.IHotspotService;
import com.ixvirio.hotspot.service.UsageSummarySettingsActivity;
import com.ixvirio.hotspot.service.VenueMessageSettingsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.Callable;

/**
 * The settings screen as the fragments' menus open it, over a created HotspotService bound through
 * its own binder, its engine on the DS server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OffloaderSettingsActivityTest
{
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Built but not created here; the test creates it, and stopService destroys it after the
	 * screen.
	 */
	private final ServiceController<HotspotService> mService = Robolectric.buildService(HotspotService.class);
	/**
	 * Built in the constructor because its construction may throw; closed last in stopService, and
	 * account() reads its state.
	 */
	private final DsServerStandIn mServer;
	/**
	 * Set only once the test opens the screen; stopService pauses, stops and destroys it before
	 * the service goes.
	 */
	private ActivityController<OffloaderSettingsActivity> mScreen;
	private OffloaderSettingsActivity mSettings;

	public OffloaderSettingsActivityTest() throws Exception
	{
		mServer = new DsServerStandIn("{}");
	}

	@After
	public void stopService()
	{
		mScreen.pause().stop().destroy(); // first: the screen asks the service for its policy
		// Destroyed only after the screen, so the screen's teardown can still reach the service;
		// the server closes last.
		mService.destroy();
		mServer.close();
	}

	private static void await(Callable<Boolean> condition) throws Exception
	{
		// Polls the condition at most 1000 times, draining the main looper and sleeping 10 ms each
		// round, about 10 s in all; the final assert fails the test if the condition still does
		// not hold.
		for (int i = 0; i < 1000 && !condition.call(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}

	private void click(String key)
	{
		// performClick goes through the preference's own click handling, as a tap would, and the
		// drain lets posted work and listeners finish before the caller checks results.
		mSettings.findPreference(key).performClick(mSettings.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String opened(String key)
	{
		click(key);
		// Consumes the next queued started activity, so each call reads the activity this click
		// started; if none was started, getComponent is called on null and throws.
		return shadowOf(mApp).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void eachEntryChangesItsSettingAndTellsTheService() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // personal accounts need storage
		// Cafe, an open network of the profile database, and the user's Home are configured
		assertTrue(HotspotDB.setupDatabase(mApp));
		// Cafe is put into the profile table with its SSID hex-encoded by SSID.toHex; Home is not,
		// so only Cafe should leave the configured list later.
		SQLiteDatabase db = mApp.openOrCreateDatabase("hotspot.db", 0, null);
		ContentValues cafe = new ContentValues();
		cafe.put("ssid", SSID.toHex("Cafe"));
		cafe.put("cpid", 7);
		db.insert("profile", null, cafe);
		db.close();
		WifiManager wm = mApp.getSystemService(WifiManager.class);
		// Configured SSIDs carry double quotes, which the later check on "\"Home\"" relies on.
		for (String ssid : new String[] { "\"Cafe\"", "\"Home\"" })
		{
			WifiConfiguration open = new WifiConfiguration();
			open.SSID = ssid;
			open.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wm.addNetwork(open);
		}

		// The service's own binder, its engine signed in on the stand-in with Easy Wi-Fi on
		HotspotService service = mService.create().get();
		// The service's engine is pointed at the server's URL; the account "ann" made on it is
		// what account() reads back.
		Hotspot engine = DsServerStandIn.engineIn(service, mServer.url);
		assertEquals(0, engine.hotspotAccountCreate("ann", "pw", true));
		assertTrue(engine.hotspotEasywifiNetworkEnable(1, false));
		IBinder binder = service.onBind(new Intent());
		// Registering this binder for HotspotService makes the screen's bindService reach this
		// service instance.
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, HotspotService.class), binder);
		HotspotPolicy policy = service.getHotspotPolicy();
		final SharedPreferences prefs = mApp.getSharedPreferences("hotspotservice", 0);
		// Holds what auto-connect off saves; it must be empty again once auto-connect is back on.
		final SharedPreferences saved = mApp.getSharedPreferences("saved_settings_bundle", 0);

		Intent open = new Intent().setClassName(mApp, mApp.getString(R.string.settings_activity_class));
		mScreen = Robolectric.buildActivity(OffloaderSettingsActivity.class, open).setup();
		mSettings = mScreen.get();
		// Waits until the screen shows the engine's UUID as the ixvirio_uuid summary, which shows
		// it has its service connection before any click.
		await(() -> mSettings.findPreference("ixvirio_uuid") != null
				&& engine.hotspotUuid().equals(String.valueOf(mSettings.findPreference("ixvirio_uuid").getSummary())));
		mSettings.sendBroadcast(new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS").putExtra("status", 1));
		shadowOf(Looper.getMainLooper()).idle();
		// CuratorSettingsVisibility hides these
		for (String hidden : new String[] { "terms_of_service", "ixvirio_about", "eval_learning_mode" })
			assertNull(hidden, mSettings.findPreference(hidden));

		click("wifi_hotspot_report_locations");
		// The default of true makes the assert fail if the key is missing, so the click must have
		// written false.
		assertFalse(prefs.getBoolean("report-locations", true));

		// the service's status notification shows only while notifications are on
		boolean notifications = policy.getValueBoolean("notifications-enabled");
		// Posted through the AIDL interface as a client would; the checks look the notification up
		// by id 100.
		IHotspotService.Stub.asInterface(binder).postServiceNotification("Connected", R.drawable.ds_app_icon, 0);
		NotificationManager nm = mApp.getSystemService(NotificationManager.class);
		// Each toggle is checked against its starting value, so the test holds whatever default
		// the policy has.
		assertEquals(notifications, shadowOf(nm).getNotification(100) != null);
		click("notifications_enabled");
		assertEquals(!notifications, policy.getValueBoolean("notifications-enabled"));
		assertEquals(!notifications, shadowOf(nm).getNotification(100) != null);

		boolean hnd = policy.getValueBoolean("net-detect-enabled");
		click("hnd_enabled");
		assertEquals(!hnd, policy.getValueBoolean("net-detect-enabled"));

		boolean radio = service.getHotspotRadioControl().isRadioControlOn();
		click("radio_control");
		assertEquals(!radio, service.getHotspotRadioControl().isRadioControlOn());

		Preference hysteresis = mSettings.findPreference("hysteresis");
		// Hysteresis, venue message and usage summary may be absent from the screen, so their
		// checks run only when the preference exists.
		if (hysteresis != null)
		{
			click("hysteresis");
			assertEquals(!((CheckBoxPreference) hysteresis).isChecked(), HysteresisHelper.getUserEnabled(mApp));
		}

		click("ixvirio_uuid");
		ClipboardManager clip = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
		// A click on the UUID entry copies the engine's UUID as the clip's first item.
		assertEquals(engine.hotspotUuid(), clip.getPrimaryClip().getItemAt(0).getText().toString());

		assertEquals("com.ixvirio.curator.CredentialListActivity", opened("wifi_hotspot_personal_accounts"));
		assertEquals(BlackholeSettingsActivity.class.getName(), opened("blackhole_avoidance"));
		if (mSettings.findPreference("venue_message_pref") != null)
			assertEquals(VenueMessageSettingsActivity.class.getName(), opened("venue_message_pref"));
		if (mSettings.findPreference("usage_summary_pref") != null)
			assertEquals(UsageSummarySettingsActivity.class.getName(), opened("usage_summary_pref"));

		// Auto-connect off saves the others, switches them off in the service (Easy Wi-Fi at the
		// server too, and the database's open networks leave the configured list) and greys them
		// out while it applies; on restores them
		final Callable<Boolean> applied = () -> mSettings.findPreference("auto_connect").isEnabled();
		// Applying is finished when radio_control is greyed out and auto_connect itself is enabled
		// again.
		click("auto_connect");
		await(() -> !mSettings.findPreference("radio_control").isEnabled() && applied.call());
		assertFalse(Hotspot.hotspotEasywifiNetworkIsEnabled(mApp));
		assertFalse(account().has("easywifi"));
		// One network remains, Home: Cafe was listed in the profile database and is removed, while
		// Home was not.
		assertEquals(1, wm.getConfiguredNetworks().size());
		assertEquals("\"Home\"", wm.getConfiguredNetworks().get(0).SSID);
		assertFalse(prefs.getBoolean("auto-connect", true));
		assertTrue(saved.contains("wifi_hotspot_enable_easywifi"));
		click("auto_connect");
		await(() -> mSettings.findPreference("radio_control").isEnabled() && applied.call());
		assertTrue(prefs.getBoolean("auto-connect", false));
		// Turning auto-connect back on restores the saved entries and empties the saved bundle.
		assertTrue(saved.getAll().isEmpty());
		assertTrue(Hotspot.hotspotEasywifiNetworkIsEnabled(mApp));
		assertTrue(account().has("easywifi"));
	}

	private JSONObject account() throws Exception
	{
		// Reads the server's current state under accounts, then ann, the account the test created.
		return mServer.state().getJSONObject("accounts").getJSONObject("ann");
	}
}
