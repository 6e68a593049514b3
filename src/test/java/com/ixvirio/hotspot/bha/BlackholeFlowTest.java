package com.ixvirio.hotspot.bha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.widget.CheckBox;

import com.ixvirio.hotspot.bha.state.State;
import com.ixvirio.hotspot.bha.state.WarningUser;
import com.ixvirio.hotspot.core.DsServerStandIn;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.HotspotService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.charset.StandardCharsets;

/**
 * Blackhole avoidance end to end, started by HotspotService as the app does and driven by the
 * broadcasts its StateReceiver takes.
 */
@RunWith(RobolectricTestRunner.class)
public class BlackholeFlowTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceController<HotspotService> service = Robolectric.buildService(HotspotService.class).create();

	@After
	public void tearDown()
	{
		service.destroy();
	}

	private void send(String action)
	{
		send(new Intent(action));
	}

	private void send(Intent intent)
	{
		app.sendBroadcast(intent.setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void connect(String name)
	{
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(name);
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf(info).setNetworkId(1);
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni));
	}

	/** The service's engine, its servers out of reach, reports the login at the network as failed. */
	private void loginFails(String name) throws InterruptedException
	{
		DsServerStandIn.engineIn(service.get(), "http://127.0.0.1:9").hotspotLogin(new SSID(name.getBytes(StandardCharsets.UTF_8)), "001122334455");
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (t.getName().equals("HotspotLogin"))
			{
				t.join();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private State state()
	{
		return Blackhole.getInstance().getContext().getBlackholeState();
	}

	@Test
	public void networkWithoutTrafficIsWarnedAndARememberedDisconnectIsNotAskedAgain() throws InterruptedException
	{
		// The service's onCreate has initialised Blackhole; a policy update turns it on.
		service.get().getHotspotPolicy().setValueBoolean("blackhole-avoidance", true);
		Blackhole.getInstance().updatePolicy();
		assertTrue(state().isInactive());
		NotificationManager nm = app.getSystemService(NotificationManager.class);

		// No traffic on Cafe: the login fails with the screen off, then the user comes back.
		connect("Cafe");
		assertTrue(state().isIdle());
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
		loginFails("Cafe");
		assertTrue(state().isMeasuringTraffic());
		send(Intent.ACTION_USER_PRESENT);
		assertTrue(state() instanceof WarningUser);
		Notification warning = shadowOf(nm).getNotification(107);

		// A tap on the notification has the service show the dialog with the tap's "ssid" (the
		// service's own looper stops at the licence check, so its call is made here); the user
		// picks "remember" and "disconnect".
		BlackholeActivity.showBlackholeDialog(app, shadowOf(warning.contentIntent).getSavedIntent().getStringExtra("ssid"));
		Robolectric.buildActivity(BlackholeActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Cafe "));
		((CheckBox) shadowOf(dialog).getView()).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(state().isInactive());
		assertNull(shadowOf(nm).getNotification(107));
		assertEquals(Blackhole.ACTION_DISCONNECT_REMEMBER, new BlackholeDB(app)
				.manipulateBlackholeDB(SSID.fromSsidString("\"Cafe\""), 0, BlackholeDB.OP_LOOKUP));

		// Back on Cafe: disconnected at once, nobody is asked.
		connect("Cafe");
		loginFails("Cafe");
		send(Intent.ACTION_USER_PRESENT);
		assertTrue(state().isInactive());
		assertNull(shadowOf(nm).getNotification(107));

		// Hotel carries traffic while it is measured: back to Idle when the timer fires.
		connect("Hotel");
		loginFails("Hotel");
		assertTrue(state().isMeasuringTraffic());
		ShadowTrafficStats.setTotalRxBytes(50000000);
		send(Blackhole.TRAFFIC_TIMER);
		assertTrue(state().isIdle());
	}

	@Test
	public void bothActivitiesAreRegisteredAndTheSettingsSwitchItOff()
	{
		service.get().getHotspotPolicy().setValueBoolean("blackhole-avoidance", true);
		Blackhole.getInstance().updatePolicy();
		assertNotNull(app.getPackageManager().resolveActivity(new Intent(app, BlackholeActivity.class), 0));
		// The intent HotspotSettings.showBhaActivity() starts.
		Intent settings = new Intent().setClass(app, BlackholeSettingsActivity.class);
		assertNotNull(app.getPackageManager().resolveActivity(settings, 0));

		BlackholeSettingsActivity activity = Robolectric.buildActivity(BlackholeSettingsActivity.class, settings).setup().get();
		CheckBoxPreference enable = (CheckBoxPreference) activity.findPreference("blackhole_avoidance");
		assertTrue(enable.isChecked());
		activity.getListView().performItemClick(null, 0, 0);
		assertFalse(enable.isChecked());
		assertFalse(service.get().getHotspotPolicy().getValueBoolean("blackhole-avoidance"));
		assertFalse(Blackhole.getInstance().isBlackholeAvoidanceRunning());
	}
}
