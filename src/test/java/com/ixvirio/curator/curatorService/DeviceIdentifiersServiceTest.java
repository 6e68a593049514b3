/*
 * Robolectric test that the receiver starts DeviceIdentifiersService for a device-identifiers
 * update broadcast. The service, run off the main thread, must then store JSON under
 * device-identifier-new whose androidId is the secure Android ID.
 */
package com.ixvirio.curator.curatorService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.ixvirio.curator.receivers.OffloaderIntentReceiver;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentifiersServiceTest
{
	@Test
	public void identifiersUpdateRequestStoresTheDeviceIdentifiers() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// A known ANDROID_ID gives the stored JSON a value to compare.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

		new OffloaderIntentReceiver().onReceive(app,
				new Intent("com.ixvirio.hotspot.service.action.DEVICE_IDENTIFIERS_UPDATE"));
		final Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DeviceIdentifiersService.class.getName(), started.getComponent().getClassName());

		// IntentService handles it on its worker thread; the ad id lookup refuses the main thread
		final DeviceIdentifiersService service =
				Robolectric.buildIntentService(DeviceIdentifiersService.class, started).create().get();
		// onHandleIntent is called directly on a new thread, and join waits at most 30 s before
		// the preferences are read.
		Thread worker = new Thread(() -> service.onHandleIntent(started));
		worker.start();
		worker.join(30000);

		// With a null default, a missing value makes the JSONObject constructor throw and fail the
		// test.
		String stored = app.getSharedPreferences("hotspotservice", 0).getString("device-identifier-new", null);
		assertEquals("a1b2c3", new JSONObject(stored).getString("androidId"));
	}
}
