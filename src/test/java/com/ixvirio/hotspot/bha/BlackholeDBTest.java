/*
 * Checks the Blackhole database's store and lookup: a network has no choice (0) until one is
 * stored, a later store replaces the earlier one, and clearing through a second instance empties
 * what the first instance sees.
 */
package com.ixvirio.hotspot.bha;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ixvirio.hotspot.core.SSID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlackholeDBTest
{
	// Blackhole.ACTION_IGNORE_REMEMBER and ACTION_DISCONNECT_REMEMBER
	private static final int IGNORE_REMEMBER = 3;
	private static final int DISCONNECT_REMEMBER = 4;

	@Test
	public void remembersOneChoicePerNetworkUntilCleared()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		BlackholeDB db = new BlackholeDB(ctx);
		SSID cafe = SSID.fromSsidString("\"Cafe\"");

		assertEquals(0, db.manipulateBlackholeDB(cafe, 0, BlackholeDB.OP_LOOKUP));
		db.manipulateBlackholeDB(cafe, IGNORE_REMEMBER, BlackholeDB.OP_STORE);
		db.manipulateBlackholeDB(cafe, DISCONNECT_REMEMBER, BlackholeDB.OP_STORE);
		// The SSID is rebuilt from its hex form, so the lookup matches by the network's bytes, not
		// by the object.
		assertEquals(DISCONNECT_REMEMBER, db.manipulateBlackholeDB(new SSID(cafe.getHexSsid()), 0, BlackholeDB.OP_LOOKUP));

		// Blackhole.clearSigninEntries() clears through a second instance with op 6.
		new BlackholeDB(ctx).manipulateBlackholeDB(null, 0, 6);
		assertEquals(0, db.manipulateBlackholeDB(cafe, 0, BlackholeDB.OP_LOOKUP));
	}
}
