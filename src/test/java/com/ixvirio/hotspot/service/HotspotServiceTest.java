/*
 * Drives HotspotService end to end under Robolectric, with HotspotAgent turning broadcasts into
 * service start intents. Assertions are made on log lines, the scheduler, the binder interface and
 * the recorded state of a DsServerStandIn server. At boot the message looper stops at the licence
 * check. With a core built from the app's resources, Wi-Fi-on runs the scan task. With an engine
 * signed in to the server, a failed then successful login, the message notification, the policy
 * download, the QoS test and logout follow. The service finishes its work asynchronously, so each
 * check polls the log or the server up to a deadline.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.Notification;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import com.ixvirio.hotspot.core.Hotspot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import android.net.NetworkCapabilities;
import android.location.Location;
import android.location.LocationManager;
import java.nio.charset.StandardCharsets;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowNetworkInfo;
import com.ixvirio.hotspot.core.SSID;
import com.privatewifi.pwfvpnsdk.PwfAPIService;
import com.ixvirio.hotspot.core.DsServerStandIn;
import android.os.Looper;
import android.net.wifi.WifiInfo;
import android.net.wifi.SupplicantState;
import android.net.NetworkInfo;
import java.util.Collections;
import java.util.List;

/**
 * HotspotService as the app runs it: HotspotAgent forwards broadcasts to it (the app targets API 25,
 * below the level at which the agent declines to start the service).
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotServiceTest
{
	/**
	 * Scans everything ShadowLog has captured so far for a message containing the text; login
	 * clears the log first, so a line from an earlier round cannot satisfy a later wait.
	 */
	private static boolean logged(String text)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
		{
			if (item.msg != null && item.msg.contains(text))
			{
				return true;
			}
		}
		return false;
	}

	/** The agent's answer to a broadcast: the service intent it starts. */
	private static Intent agent(Intent broadcast)
	{
		// getAllStartedServices keeps every start, so the last entry is the one this broadcast
		// produced; if nothing was ever started, get(-1) throws IndexOutOfBoundsException.
		Application app = RuntimeEnvironment.getApplication();
		new HotspotAgent().onReceive(app, broadcast);
		List<Intent> started = shadowOf(app).getAllStartedServices();
		return started.get(started.size() - 1);
	}

	@Test
	public void bootStartsTheServiceWhoseLooperStopsAtTheLicenceCheck() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent start = agent(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals("com.ixvirio.hotspot.HotspotService.BootCompleted", start.getAction());
		// Resolving through the package manager checks that the manifest routes this action to
		// HotspotService.
		assertEquals(HotspotService.class.getName(), app.getPackageManager().resolveService(start, 0).serviceInfo.name);

		// Created from the boot intent with no core injected, unlike the tests below.
		ServiceController<HotspotService> sc = Robolectric.buildService(HotspotService.class, start).create().startCommand(0, 1);
		long end = System.currentTimeMillis() + 10000;
		// Up to 10 seconds for the looper to log that it is halting, checked every 50 ms.
		while (System.currentTimeMillis() < end && !logged("Message queue thread is halting"))
		{
			Thread.sleep(50);
		}
		assertTrue(logged("Throwable in message looper: java.lang.RuntimeException: license or server domain absent"));
		// The looper stopped without the boot intent being handled.
		assertFalse(logged("onHandleIntent: com.ixvirio.hotspot.HotspotService.BootCompleted"));
		IHotspotService api = IHotspotService.Stub.asInterface(sc.get().onBind(start));
		// The binder still answers after the looper stopped, reporting the service as not ready.
		assertFalse(api.isReady());
		sc.destroy();
	}

	@Test
	public void behindTheLicenceCheckWifiOnRunsTheScanTaskAndTheBinderAnswers() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("hotspotservice", 0).edit().putInt("global-tc-accepted", 1).commit();
		// Android requires location permission before scan results are returned.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ScanResult sr = ShadowScanResult.newInstance("CafeNet", "00:11:22:33:44:55", "[ESS]", -50, 2412);
		// ScanResult.timestamp counts microseconds since boot, so elapsed realtime in milliseconds
		// is multiplied by 1000 to make the result current.
		sr.timestamp = SystemClock.elapsedRealtime() * 1000;
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(sr));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), new LinkProperties());

		// the core object, built as completeStartup builds it from the settings, handed to the service
		String servers = "https|" + app.getString(R.string.ds_devapi_endpoint) + "|" + app.getString(R.string.ds_webapi_endpoint)
				+ "|" + app.getString(R.string.ds_dns_domain) + "|" + app.getString(R.string.ds_curation_domain);
		// The servers argument joins the scheme and the four endpoint resources with a bar; the
		// licence also comes from resources, so this core gets past the check that stopped the
		// boot test.
		Hotspot core = new Hotspot(app, app.getString(R.string.ds_license), new Hotspot.DeviceIdentifiers(),
				new Hotspot.CoreConfiguration(), servers, false);
		ServiceController<HotspotService> sc = Robolectric.buildService(HotspotService.class);
		// mHotspot is private, so it is set by reflection before create() runs, and the service
		// starts with this core in place.
		Field f = HotspotService.class.getDeclaredField("mHotspot");
		f.setAccessible(true);
		f.set(sc.get(), core);
		sc.create();

		// The agent turns the Wi-Fi enabled broadcast into a service intent, which is then
		// delivered by hand.
		Intent wifiOn = agent(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		sc.withIntent(wifiOn).startCommand(0, 1);
		HotspotScheduler scheduler = sc.get().getHotspotScheduler();
		long end = System.currentTimeMillis() + 10000;
		// Waits up to 10 seconds for both the scan task's run and the finished evaluation.
		while (System.currentTimeMillis() < end && !(logged("running " + HotspotScanListTask.TYPE) && logged("Evaluation Complete")))
		{
			Thread.sleep(50);
		}
		assertTrue(logged("running " + HotspotScanListTask.TYPE));
		// A new ScanList finds the scanned BSSID, so the task's results are kept beyond a single
		// instance.
		assertTrue(new ScanList().isInScanList("00:11:22:33:44:55"));
		// The scan task's item is still scheduled after its run.
		assertTrue(scheduler.scheduleItemExists(HotspotScanListTask.TYPE));

		IHotspotService api = IHotspotService.Stub.asInterface(sc.get().onBind(new Intent()));
		assertTrue(api.isReady());
		// The binder reports version 5.1 once ready.
		assertEquals("5.1", api.version());

		// A start intent for this package without an action is handled as a login.
		sc.withIntent(new Intent().setPackage(app.getPackageName())).startCommand(0, 2);
		end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end && !logged("onHandleIntent: com.ixvirio.hotspot.HotspotService.Login"))
		{
			Thread.sleep(50);
		}
		assertTrue(logged("onHandleIntent: com.ixvirio.hotspot.HotspotService.Login"));

		// A fix the app stored, then cleared.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setTime(System.currentTimeMillis());
		api.setLocationFix(fix);
		api.clearLocationFix();
		sc.destroy();
	}

	/** Waits for the log line; meanwhile the system offers the active network as Wi-Fi to the service's requests for one. */
	private static void await(String text) throws InterruptedException
	{
		// The capabilities are reapplied on each pass so that a request the service has just made
		// gets an answer; idling the main looper then runs the resulting callbacks, for 15 seconds
		// at most.
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkCapabilities wifi = new NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
				.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
				.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED).build();
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end && !logged(text))
		{
			shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// The awaited text doubles as the failure message.
		assertTrue(text, logged(text));
	}

	/** A manual login through the agent, and the service's handling of its outcome (4: successful). */
	private static void login(ServiceController<HotspotService> sc, int outcome) throws InterruptedException
	{
		// The log is cleared first, so the awaited line has to come from this login.
		ShadowLog.clear();
		sc.withIntent(agent(new Intent(HotspotService.DO_LOGIN))).startCommand(0, 1);
		// The outcome number ends the handleHotspotState log line, so only that outcome ends the
		// wait; any other outcome runs out the 15 seconds and fails.
		await("Thread decrement from: handleHotspotState - " + outcome);
	}

	@Test
	public void theEnginesResultsReachTheService() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The server's JSON keys networks by hex SSID, so CafeNet is encoded the same way.
		String cafe = new SSID("CafeNet".getBytes(StandardCharsets.UTF_8)).getHexSsid();
		// Network CafeNet has cpid 7 and a message, provider 7 accepts alice with password secret,
		// and the served policy turns safetynet on with a one-second QoS interval; the try block
		// closes the server at the end.
		try (DsServerStandIn server = new DsServerStandIn("{\"networks\": {\"" + cafe + "\": {\"cpid\": 7,"
				+ " \"message\": {\"title\": \"Welcome\", \"text\": \"Coffee is on us\", \"url\": \"\"}}},"
				+ " \"providers\": {\"7\": {\"alice\": \"secret\"}}, \"policy\": \"<plist><dict><key>safetynet-enabled</key><true/>"
				+ "<key>qos-test-interval</key><integer>1</integer></dict></plist>\"}"))
		{
			app.getSharedPreferences("hotspotservice", 0).edit().putInt("global-tc-accepted", 1).commit();
			shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
			// the policy an earlier download left: QoS every second
			Files.write(new File(app.getFilesDir(), HotspotPolicy.POLICY_FILE).toPath(),
					"<plist><dict><key>qos-test-interval</key><integer>1</integer></dict></plist>".getBytes(StandardCharsets.UTF_8));
			ScanResult sr = ShadowScanResult.newInstance("CafeNet", "00:11:22:33:44:55", "[ESS]", -50, 2412);
			sr.timestamp = SystemClock.elapsedRealtime() * 1000;
			shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(sr));
			WifiInfo info = ShadowWifiInfo.newInstance();
			shadowOf(info).setSSID("CafeNet");
			shadowOf(info).setBSSID("00:11:22:33:44:55");
			// The COMPLETED supplicant state, together with the CONNECTED Wi-Fi network info
			// below, presents CafeNet as the joined network.
			shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
			shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
			ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), new LinkProperties());

			// Binding to PwfAPIService returns the binder of a locally created instance, for the
			// VPN that the policy later switches on.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PwfAPIService.class),
					Robolectric.buildService(PwfAPIService.class).create().get().onBind(null));
			ServiceController<HotspotService> sc = Robolectric.buildService(HotspotService.class);
			// The engine goes to the service before create(); the account is made first and alice
			// gets a wrong password, so the start-up login fails.
			Hotspot engine = DsServerStandIn.engineIn(sc.get(), server.url);
			assertEquals(0, engine.hotspotAccountCreate("ann", "pw", true));
			assertTrue(engine.hotspotCredentialAdd(7, "alice", "wrong"));
			sc.create();
			// Replaced after create() so the service uses HND's store.
			ReflectionHelpers.setField(sc.get(), "mOftSeenStore", HND.getInstance().getStore());

			// The login at start-up asks for the Wi-Fi network; the system answers.
			await("Received: com.ixvirio.hotspot.LOGIN_FAILED");
			// The credential now matches provider 7's password on the server, so the next login
			// ends with outcome 4.
			assertTrue(engine.hotspotCredentialEdit(7, "alice", "secret"));
			login(sc, 4);
			assertEquals(1, sc.get().getCurrentStatus());
			// Notification 101 carries the message text that the server holds for this network.
			Notification message = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(101);
			assertEquals("Coffee is on us", shadowOf(message).getContentText().toString());
			// The server recorded a session for alice.
			assertTrue(server.state().getJSONObject("sessions").toString().contains("\"user\":\"alice\""));

			// Registration complete: the service downloads the policy, which turns the VPN on, and
			// the profile database, which makes the network a managed one.
			IHotspotService.Stub.asInterface(sc.get().onBind(new Intent())).setRegistration(150);
			await("VPN: SafetyNet switched on by new policy");
			assertNotNull(sc.get().getVpnPwfController());
			await("Setting up internal database...");

			// On a managed network the login starts the periodic QoS test; the scheduler's alarm runs it.
			login(sc, 4);
			// Up to 100 rounds of 200 ms, each one firing the scheduler alarm broadcast through
			// the agent, until x-ds-qos shows up in the server's state.
			for (int i = 0; i < 100 && !server.state().toString().contains("x-ds-qos"); i++)
			{
				Thread.sleep(200);
				sc.withIntent(agent(new Intent("com.ixvirio.hotspot.SchedulerAlarmEvent"))).startCommand(0, 1);
			}
			assertTrue(server.state().toString().contains("x-ds-qos"));

			// Logout must end exactly one session, so the count drops by one.
			int sessions = server.state().getJSONObject("sessions").length();
			sc.withIntent(agent(new Intent(HotspotService.DO_LOGOUT))).startCommand(0, 1);
			await("Received: com.ixvirio.hotspot.LOGOUT_COMPLETED");
			assertEquals(sessions - 1, server.state().getJSONObject("sessions").length());
			// The service is destroyed before the try block closes the server.
			sc.destroy();
		}
	}
}
