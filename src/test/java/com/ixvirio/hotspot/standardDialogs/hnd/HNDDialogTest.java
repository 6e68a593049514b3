/*
 * Checks the oft-seen hotspot flow: createDialog with a trigger intent carrying the hex SSID
 * starts the HNDDialog activity, which shows an AlertDialog naming the network. The positive
 * button opens the system Wi-Fi settings, broadcasts the notice-cleared action limited to the
 * app's own package, and finishes the activity.
 */
package com.ixvirio.hotspot.standardDialogs.hnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.ixvirio.hotspot.core.CoreUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HNDDialogTest
{
	@Test
	public void oftSeenNetworkOffersWifiSettingsAndClearsTheNotice()
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent flow = new Intent("com.ixvirio.hotspot.HotspotService.TriggerOftSeenHotspotFlow");
		// The SSID goes in as hex, and the dialog message must show the plain name.
		HNDDialog.createDialog(app, flow.putExtra("ssid", CoreUtils.hexString("HomeNet")));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(HNDDialog.class.getName(), started.getComponent().getClassName());

		HNDDialog activity = Robolectric.buildActivity(HNDDialog.class, started).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("HomeNet"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs work the click posted to the main looper before the results are checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent cleared = sent.get(sent.size() - 1);
		assertEquals("com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED", cleared.getAction());
		// The broadcast is sent to this package only, so no other app receives it.
		assertEquals(app.getPackageName(), cleared.getPackage());
		assertTrue(activity.isFinishing());
	}
}
