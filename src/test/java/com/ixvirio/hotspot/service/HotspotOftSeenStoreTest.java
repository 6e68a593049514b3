/*
 * Exercises HotspotOftSeenStore's choice of a network to offer. findOftSeen returns the SSID and
 * BSSID pair seen the given number of times since a moment. It returns null once that network has
 * been told of or joined, and after reset.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HotspotOftSeenStoreTest {

	@Test
	public void offersAnOftSeenNetworkUntilJoinedOrToldOf() {
		HotspotOftSeenStore store = new HotspotOftSeenStore(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 3; i++) {
			store.addSighting("6161", "001122334455");
		}
		store.addSighting("6262", "001122334466");
		// One second back, so every sighting above falls inside the window; 6161 has three
		// sightings and 6262 one.
		long since = System.currentTimeMillis() - 1000;
		assertArrayEquals(new String[] { "6161", "001122334455" }, store.findOftSeen(3, since));
		assertNull(store.findOftSeen(4, since));

		// Told of it, and its notice cleared the way the service does it.
		store.setNotificationPending("6161", "001122334455", true);
		// Clearing the pending flag still leaves the pending SSID and BSSID readable, and
		// setLastSentIntent uses them to record the notice; after that, 6161 is no longer offered.
		store.setNotificationPending(null, null, false);
		store.setLastSentIntent(store.getPendingNotificationSSID(), store.getPendingNotificationBSSID(),
				System.currentTimeMillis());
		assertNull(store.findOftSeen(3, since));
		assertEquals("6161", store.getPendingNotificationSSID());

		store.addSighting("6262", "001122334466");
		store.addSighting("6262", "001122334466");
		// 6262 now has three sightings, but recording it as connected keeps it from being offered.
		store.setLastConnected("6262", "001122334466");
		assertNull(store.findOftSeen(3, since));

		store.reset();
		assertNull(store.getPendingNotificationSSID());
		assertNull(store.findOftSeen(1, System.currentTimeMillis() + 1000));
		store.dbClose();
	}
}
