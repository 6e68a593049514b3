/*
 * Covers HotspotPolicy's two sources of values. User settings are read back by a new instance. A
 * downloaded plist in the app's files dir is applied over the defaults by reloadPolicy. Keys
 * absent from a download fall back to their defaults, and the constructor taking true reads the
 * policy in force before the last reload.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotspotPolicyTest
{
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Writes the given key and value entries, wrapped in a plist dict, as the policy file that
	 * reloadPolicy then reads.
	 */
	private void download(String dict) throws Exception
	{
		try (FileWriter w = new FileWriter(new File(ctx.getFilesDir(), HotspotPolicy.POLICY_FILE)))
		{
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict>" + dict + "</dict></plist>");
		}
	}

	@Test
	public void userValuesPersistWhileTheKeyIsUserSettable()
	{
		HotspotPolicy policy = new HotspotPolicy(ctx);
		assertTrue(policy.getValueBoolean("notifications-enabled"));
		policy.setValueBoolean("notifications-enabled", false);
		policy.setValueBoolean("eval-mode-on", true);

		HotspotPolicy later = new HotspotPolicy(ctx);
		assertFalse(later.getValueBoolean("notifications-enabled"));
		// eval-mode-on is not user-settable, so the value set above does not come back and the key
		// reads false.
		assertFalse(later.isUserSettable("eval-mode-on"));
		assertFalse(later.getValueBoolean("eval-mode-on"));
	}

	@Test
	public void downloadedValuesReplaceDefaultsAndReloadKeepsTheOldPolicy() throws Exception
	{
		HotspotPolicy policy = new HotspotPolicy(ctx);
		assertEquals(0.3, policy.getValueDouble("min-wifi-score"), 0.0);

		download("<key>min-wifi-score</key><real>0.6</real><key>passive</key><integer>1</integer>");
		policy.reloadPolicy();
		assertEquals(0.6, policy.getValueDouble("min-wifi-score"), 0.0);
		// min-mobile-score is absent from the download and keeps its default of 0.2.
		assertEquals(0.2, policy.getValueDouble("min-mobile-score"), 0.0);

		download("<key>passive</key><integer>0</integer>");
		policy.reloadPolicy();
		HotspotPolicy old = new HotspotPolicy(ctx, true);
		assertEquals(1, old.getValueInteger("passive"));
		assertEquals(0, policy.getValueInteger("passive"));
		// The second download lacks min-wifi-score, so it returns to the 0.3 default instead of
		// keeping the earlier 0.6.
		assertEquals(0.3, policy.getValueDouble("min-wifi-score"), 0.0);
	}
}
