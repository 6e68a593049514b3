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

import java.lang.reflect.Field;
import java.util.Collections;

/**
 * HotspotService as the app runs it: HotspotAgent forwards broadcasts to it (the app targets API 25,
 * below the level at which the agent declines to start the service).
 */
@RunWith(RobolectricTestRunner.class)
public class HotspotServiceTest
{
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

	/** The agent's answer to a broadcast: the service intent it starts, or null. */
	private static Intent agent(Intent broadcast)
	{
		Application app = RuntimeEnvironment.getApplication();
		new HotspotAgent().onReceive(app, broadcast);
		return shadowOf(app).getNextStartedService();
	}

	@Test
	public void bootStartsTheServiceWhoseLooperStopsAtTheLicenceCheck() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent start = agent(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals("com.ixvirio.hotspot.HotspotService.BootCompleted", start.getAction());
		assertEquals(HotspotService.class.getName(), app.getPackageManager().resolveService(start, 0).serviceInfo.name);

		ServiceController<HotspotService> sc = Robolectric.buildService(HotspotService.class, start).create().startCommand(0, 1);
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end && !logged("Message queue thread is halting"))
		{
			Thread.sleep(50);
		}
		assertTrue(logged("Throwable in message looper: java.lang.RuntimeException: license or server domain absent"));
		assertFalse(logged("onHandleIntent: com.ixvirio.hotspot.HotspotService.BootCompleted"));
		IHotspotService api = IHotspotService.Stub.asInterface(sc.get().onBind(start));
		assertFalse(api.isReady());
		sc.destroy();
	}

	@Test
	public void behindTheLicenceCheckWifiOnRunsTheScanTaskAndTheBinderAnswers() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("hotspotservice", 0).edit().putInt("global-tc-accepted", 1).commit();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ScanResult sr = ShadowScanResult.newInstance("CafeNet", "00:11:22:33:44:55", "[ESS]", -50, 2412);
		sr.timestamp = SystemClock.elapsedRealtime() * 1000;
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(sr));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), new LinkProperties());

		// the core object, built as completeStartup builds it from the settings, handed to the service
		String servers = "https|" + app.getString(R.string.ds_devapi_endpoint) + "|" + app.getString(R.string.ds_webapi_endpoint)
				+ "|" + app.getString(R.string.ds_dns_domain) + "|" + app.getString(R.string.ds_curation_domain);
		Hotspot core = new Hotspot(app, app.getString(R.string.ds_license), new Hotspot.DeviceIdentifiers(),
				new Hotspot.CoreConfiguration(), servers, false);
		ServiceController<HotspotService> sc = Robolectric.buildService(HotspotService.class);
		Field f = HotspotService.class.getDeclaredField("mHotspot");
		f.setAccessible(true);
		f.set(sc.get(), core);
		sc.create();

		Intent wifiOn = agent(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
		sc.withIntent(wifiOn).startCommand(0, 1);
		HotspotScheduler scheduler = sc.get().getHotspotScheduler();
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end && !(logged("running " + HotspotScanListTask.TYPE) && logged("Evaluation Complete")))
		{
			Thread.sleep(50);
		}
		assertTrue(logged("running " + HotspotScanListTask.TYPE));
		assertTrue(new ScanList().isInScanList("00:11:22:33:44:55"));
		assertTrue(scheduler.scheduleItemExists(HotspotScanListTask.TYPE));

		IHotspotService api = IHotspotService.Stub.asInterface(sc.get().onBind(new Intent()));
		assertTrue(api.isReady());
		assertEquals("5.1", api.version());
		sc.destroy();
	}
}
