package com.ixvirio.hotspot.bha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.CheckBox;

import com.ixvirio.hotspot.bha.state.State;
import com.ixvirio.hotspot.bha.state.WarningUser;
import com.ixvirio.hotspot.core.SSID;
import com.ixvirio.hotspot.service.HotspotPolicy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Blackhole avoidance end to end, driven by the broadcasts its StateReceiver takes. Kept out of
 * src/test/java until HotspotPolicy, HotspotNotificationManager, HotspotRadioControl's trigger
 * methods and a compiling HotspotService (getInstance, isEvalModeEnabled, the outstanding-thread
 * count, getHotspotRadioControl) and HotspotUtil are in the build: move it to
 * src/test/java/com/ixvirio/hotspot/bha/ then.
 */
@RunWith(RobolectricTestRunner.class)
public class BlackholeFlowTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown()
	{
		Blackhole.getInstance().destroy();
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

	private State state()
	{
		return Blackhole.getInstance().getContext().getBlackholeState();
	}

	@Test
	public void networkWithoutTrafficIsWarnedAndARememberedDisconnectIsNotAskedAgain()
	{
		HotspotPolicy policy = new HotspotPolicy(app);
		policy.setValueBoolean("blackhole-avoidance", true);
		Blackhole.getInstance().init(app, policy);
		assertTrue(state().isInactive());
		NotificationManager nm = app.getSystemService(NotificationManager.class);

		// No traffic on Cafe: the login fails with the screen off, then the user comes back.
		connect("Cafe");
		assertTrue(state().isIdle());
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
		send("com.ixvirio.hotspot.LOGIN_FAILED");
		assertTrue(state().isMeasuringTraffic());
		send(Intent.ACTION_USER_PRESENT);
		assertTrue(state() instanceof WarningUser);
		assertNotNull(shadowOf(nm).getNotification(107));

		// A tap on the notification has the service show the dialog; the user picks
		// "remember" and "disconnect".
		BlackholeActivity.showBlackholeDialog(app, SSID.fromSsidString("\"Cafe\"").getHexSsid());
		Robolectric.buildActivity(BlackholeActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((CheckBox) shadowOf(dialog).getView()).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(state().isInactive());
		assertNull(shadowOf(nm).getNotification(107));
		assertEquals(Blackhole.ACTION_DISCONNECT_REMEMBER, new BlackholeDB(app)
				.manipulateBlackholeDB(SSID.fromSsidString("\"Cafe\""), 0, BlackholeDB.OP_LOOKUP));

		// Back on Cafe: disconnected at once, nobody is asked.
		connect("Cafe");
		send("com.ixvirio.hotspot.LOGIN_FAILED");
		send(Intent.ACTION_USER_PRESENT);
		assertTrue(state().isInactive());
		assertNull(shadowOf(nm).getNotification(107));

		// Hotel carries traffic while it is measured: back to Idle when the timer fires.
		connect("Hotel");
		send("com.ixvirio.hotspot.LOGIN_FAILED");
		assertTrue(state().isMeasuringTraffic());
		ShadowTrafficStats.setTotalRxBytes(50000000);
		send(Blackhole.TRAFFIC_TIMER);
		assertTrue(state().isIdle());
	}
}
