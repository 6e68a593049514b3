package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.ixvirio.hotspot.core.DsServerStandIn;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.SSID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * A hotspot's terms from login to answer: the service's login ends in the terms notification, whose
 * tap opens HotspotDisplayTCActivity through HotspotAgent; declining disables the network, accepting
 * lets the next login through. The service runs behind the licence check with an engine for the
 * DS servers' stand-in, signed in to an account with credentials for the network.
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotDisplayTCActivityTest
{
	private static final String CAFE = new SSID("CafeNet".getBytes(StandardCharsets.UTF_8)).getHexSsid();
	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceController<HotspotService> service = Robolectric.buildService(HotspotService.class);
	private final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
	private final NotificationManager nm = app.getSystemService(NotificationManager.class);
	private final Network wifi = ShadowNetwork.newInstance(1);
	private final NetworkCapabilities wifiCaps = new NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
			.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
			.addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
			.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED).build();
	private DsServerStandIn server;

	@After
	public void tearDown()
	{
		service.destroy();
		server.close();
	}

	/** Runs the main looper until the condition holds; the system offers Wi-Fi to the requests for it. */
	private void await(Callable<Boolean> condition) throws Exception
	{
		for (int i = 0; i < 1000 && !condition.call(); i++)
		{
			shadowOf(cm).setNetworkCapabilities(wifi, wifiCaps);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}

	/** Hands the service the next intent that the app started for it with this action. */
	private void startService(String action)
	{
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null && !action.equals(i.getAction()))
		{
		}
		assertNotNull(action, i);
		service.withIntent(i).startCommand(0, 1);
	}

	/** A manual login through the agent, up to the terms notification, whose tap opens the terms. */
	private HotspotDisplayTCActivity loginAndTapTheTermsNotification() throws Exception
	{
		new HotspotAgent().onReceive(app, new Intent("com.ixvirio.hotspot.DO_LOGIN"));
		startService("com.ixvirio.hotspot.HotspotService.Login");
		await(() -> shadowOf(nm).getNotification(102) != null);
		shadowOf(nm).getNotification(102).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedActivity();
		assertEquals(HotspotDisplayTCActivity.class.getName(), app.getPackageManager().resolveActivity(start, 0).activityInfo.name);
		final HotspotDisplayTCActivity tc = Robolectric.buildActivity(HotspotDisplayTCActivity.class, start).setup().get();
		assertEquals("Use this network kindly.", ((TextView) tc.findViewById(R.id.hotspot_tc_text)).getText().toString());
		await(() -> tc.findViewById(R.id.hotspot_tc_accept).isEnabled());
		return tc;
	}

	@Test
	public void termsAreShownThenDeclinedOrAcceptedForTheNextLogin() throws Exception
	{
		server = new DsServerStandIn("{\"networks\": {\"" + CAFE + "\": {\"cpid\": 7, \"terms\": \"Use this network kindly.\"}},"
				+ " \"providers\": {\"7\": {\"alice\": \"secret\"}}, \"accounts\": {\"ann\": {\"password\": \"pw\", \"usercode\": \"a1\","
				+ " \"credentials\": {\"7\": {\"username\": \"alice\", \"password\": \"secret\"}}, \"devices\": {}}}}");
		app.getSharedPreferences("hotspotservice", 0).edit().putInt("global-tc-accepted", 1).commit();
		app.getSharedPreferences("hotspot", 0).edit().putBoolean("signup-complete", true).putString("registration-status", "complete").commit();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("CafeNet");
		shadowOf(info).setBSSID("00:11:22:33:44:55");
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).addNetwork(wifi, connected);
		shadowOf(cm).setActiveNetworkInfo(connected);
		shadowOf(cm).setLinkProperties(wifi, new LinkProperties());

		// the notifications' PendingIntents are made with this test's application, not an earlier one's
		ReflectionHelpers.setStaticField(HotspotNotificationManager.class, "sInstance", null);
		// the engine behind the licence check, signed in to the account, handed in before create
		Hotspot engine = DsServerStandIn.engineIn(service.get(), server.url);
		assertEquals(0, engine.hotspotAccountExists("ann", "pw"));
		service.create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HotspotService.class),
				service.get().onBind(new Intent()));

		// Decline: the service disables the network and forgets its terms and their notification
		HotspotDisplayTCActivity tc = loginAndTapTheTermsNotification();
		assertNotNull(service.get().getTCSsid());
		tc.findViewById(R.id.hotspot_tc_decline).performClick();
		assertTrue(tc.isFinishing());
		startService("com.ixvirio.hotspot.HotspotService.DisableNetwork");
		await(() -> service.get().getTCSsid() == null && shadowOf(nm).getNotification(102) == null);

		// Accept: the server records it, and the login that follows succeeds
		final HotspotDisplayTCActivity again = loginAndTapTheTermsNotification();
		again.findViewById(R.id.hotspot_tc_accept).performClick();
		await(again::isFinishing);
		assertEquals(CAFE, server.state().getJSONArray("accepted").getJSONObject(0).getString("ssid"));
		startService("com.ixvirio.hotspot.HotspotService.Login");
		await(() -> server.state().has("sessions") && server.state().getJSONObject("sessions").length() == 1);
	}
}
