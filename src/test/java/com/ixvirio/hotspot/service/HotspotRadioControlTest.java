/*
 * Walks HotspotRadioControl through its Wi-Fi rules, starting from a radio the user turned off. A
 * disabled-timeout period holds an enable trigger back. Clearing the period lets the app turn
 * Wi-Fi on and mark it app-enabled. A disable trigger turns Wi-Fi off and records its type.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HotspotRadioControlTest
{
	@Test
	public void wifiIsTurnedOnAndOffByTheRules()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(false);
		HotspotRadioControl.setWifiUserDisabled(ctx, true);
		HotspotRadioControl rc = new HotspotRadioControl();
		assertTrue(rc.isRadioControlOn());

		rc.setWifiDisabledTimeoutPeriod();
		// The timeout period blocks the enable, so the radio stays off.
		assertFalse(rc.triggerEnableWifi(2, false));
		assertFalse(wm.isWifiEnabled());

		rc.clearWifiDisabledTimeoutPeriod();
		assertTrue(rc.triggerEnableWifi(2, false));
		assertTrue(wm.isWifiEnabled());
		assertTrue(HotspotRadioControl.isWifiAppEnabled(ctx));
		// An enable by the app also opens the enable connection period.
		assertTrue(rc.isWithinWifiEnableConnectionPeriod());

		assertTrue(rc.triggerDisableWifi(10));
		assertFalse(wm.isWifiEnabled());
		assertTrue(HotspotRadioControl.isWifiAppDisabled(ctx));
		assertEquals(10, rc.getLastDisableType(ctx));

		// the backoff after the app turned Wi-Fi off holds a trigger, but not blackhole avoidance
		rc.setWifiAppDisabledTimeoutPeriod();
		assertFalse(rc.triggerEnableWifi(2, false));
		assertTrue(rc.triggerEnableWifi(9, false));

		// The off switch is seen by a fresh instance, whose disable trigger refuses, so Wi-Fi
		// stays on from the type 9 enable above.
		rc.turnRadioControl(false);
		assertFalse(new HotspotRadioControl().triggerDisableWifi(11));
		assertTrue(wm.isWifiEnabled());
	}
}
