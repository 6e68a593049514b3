package com.ixvirio.curator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.ixvirio.hotspot.bha.BlackholeSettingsActivity;
import com.ixvirio.hotspot.service.FakeHotspotBinder;
import com.ixvirio.hotspot.service.HotspotPolicy;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.hotspot.service.HysteresisHelper;
import com.ixvirio.hotspot.service.UsageSummarySettingsActivity;
import com.ixvirio.hotspot.service.VenueMessageSettingsActivity;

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

/** The settings screen as the fragments' menus open it, over a created HotspotService. */
@RunWith(RobolectricTestRunner.class)
public class OffloaderSettingsActivityTest
{
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final ServiceController<HotspotService> mService = Robolectric.buildService(HotspotService.class);
	private ActivityController<OffloaderSettingsActivity> mScreen;
	private OffloaderSettingsActivity mSettings;

	@After
	public void stopService()
	{
		mScreen.pause().stop().destroy(); // first: the screen asks the service for its policy
		mService.destroy();
	}

	private static void await(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 1000 && !condition.call(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}

	private void click(String key)
	{
		mSettings.findPreference(key).performClick(mSettings.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String opened(String key)
	{
		click(key);
		return shadowOf(mApp).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void eachEntryChangesItsSettingAndTellsTheService() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // personal accounts need storage
		final FakeHotspotBinder binder = FakeHotspotBinder.install(mApp);
		HotspotService service = mService.create().get();
		HotspotPolicy policy = service.getHotspotPolicy();
		final SharedPreferences prefs = mApp.getSharedPreferences("hotspotservice", 0);
		final SharedPreferences saved = mApp.getSharedPreferences("saved_settings_bundle", 0);

		Intent open = new Intent().setClassName(mApp, mApp.getString(R.string.settings_activity_class));
		mScreen = Robolectric.buildActivity(OffloaderSettingsActivity.class, open).setup();
		mSettings = mScreen.get();
		await(() -> mSettings.findPreference("ixvirio_uuid") != null
				&& "uuid-1".equals(String.valueOf(mSettings.findPreference("ixvirio_uuid").getSummary())));
		mSettings.sendBroadcast(new Intent("com.ixvirio.hotspot.HOTSPOT_STATUS").putExtra("status", 1));
		shadowOf(Looper.getMainLooper()).idle();
		// CuratorSettingsVisibility hides these
		for (String hidden : new String[] { "terms_of_service", "ixvirio_about", "eval_learning_mode" })
			assertNull(hidden, mSettings.findPreference(hidden));

		click("wifi_hotspot_report_locations");
		assertFalse(prefs.getBoolean("report-locations", true));

		boolean notifications = policy.getValueBoolean("notifications-enabled");
		click("notifications_enabled");
		assertEquals(!notifications, policy.getValueBoolean("notifications-enabled"));
		assertTrue(binder.calls.contains(notifications ? "hideServiceNotification" : "showServiceNotification"));

		boolean hnd = policy.getValueBoolean("net-detect-enabled");
		click("hnd_enabled");
		assertEquals(!hnd, policy.getValueBoolean("net-detect-enabled"));

		boolean radio = service.getHotspotRadioControl().isRadioControlOn();
		click("radio_control");
		assertEquals(!radio, service.getHotspotRadioControl().isRadioControlOn());

		Preference hysteresis = mSettings.findPreference("hysteresis");
		if (hysteresis != null)
		{
			click("hysteresis");
			assertEquals(!((CheckBoxPreference) hysteresis).isChecked(), HysteresisHelper.getUserEnabled(mApp));
		}

		click("ixvirio_uuid");
		ClipboardManager clip = (ClipboardManager) mApp.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("uuid-1", clip.getPrimaryClip().getItemAt(0).getText().toString());

		assertEquals("com.ixvirio.curator.CredentialListActivity", opened("wifi_hotspot_personal_accounts"));
		assertEquals(BlackholeSettingsActivity.class.getName(), opened("blackhole_avoidance"));
		if (mSettings.findPreference("venue_message_pref") != null)
			assertEquals(VenueMessageSettingsActivity.class.getName(), opened("venue_message_pref"));
		if (mSettings.findPreference("usage_summary_pref") != null)
			assertEquals(UsageSummarySettingsActivity.class.getName(), opened("usage_summary_pref"));

		// Auto-connect off saves the others, switches them off in the service and greys them out
		// while it applies; on restores them
		final Callable<Boolean> applied = () -> mSettings.findPreference("auto_connect").isEnabled();
		click("auto_connect");
		await(() -> !mSettings.findPreference("radio_control").isEnabled() && applied.call());
		assertTrue(binder.calls.contains("setEasyWiFiNetworkEnabled") && binder.calls.contains("emptyPreferredList"));
		assertFalse(prefs.getBoolean("auto-connect", true));
		assertTrue(saved.contains("wifi_hotspot_enable_easywifi"));
		click("auto_connect");
		await(() -> mSettings.findPreference("radio_control").isEnabled() && applied.call());
		assertTrue(prefs.getBoolean("auto-connect", false));
		assertTrue(saved.getAll().isEmpty());
	}
}
