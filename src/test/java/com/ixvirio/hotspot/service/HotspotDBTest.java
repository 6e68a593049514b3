/*
 * Checks HotspotDB's profile lookup by writing two rows straight into the database that
 * setupDatabase creates, then reading them back through a HotspotDB instance. One row holds a PSK
 * and cpid, and the other names the first by alias. The second argument of getProfile decides
 * whether an alias is followed.
 */
package com.ixvirio.hotspot.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.ixvirio.hotspot.core.SSID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HotspotDBTest
{
	/**
	 * Inserts one raw profile row; ssid and alias are expected already hex-encoded, as SSID.toHex
	 * gives them.
	 */
	private static void profile(SQLiteDatabase db, String ssid, String psk, int cpid, String alias)
	{
		ContentValues cv = new ContentValues();
		cv.put("ssid", ssid);
		cv.put("psk", psk);
		cv.put("cpid", cpid);
		cv.put("alias", alias);
		db.insert(HotspotDB.PROFILE_TABLE, null, cv);
	}

	@Test
	public void profilesAreFoundBySsidFollowingAliases()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		assertTrue(HotspotDB.setupDatabase(ctx));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath(HotspotDB.DATABASE_NAME).getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		profile(db, SSID.toHex("Cafe"), "secret", 7, null);
		profile(db, SSID.toHex("Cafe-5G"), null, 0, SSID.toHex("Cafe"));
		// The raw handle is closed before HotspotDB opens the same file itself.
		db.close();

		HotspotDB hdb = new HotspotDB(ctx);
		assertTrue(hdb.dbOpen());
		HotspotProfile cafe = hdb.getProfile(SSID.fromSsidString("Cafe"), false);
		assertEquals("secret", cafe.psk);
		assertEquals(7, cafe.cpid);

		// With the alias followed, the psk comes from the Cafe row, yet the profile keeps the
		// requested network's own hex SSID.
		HotspotProfile alias = hdb.getProfile(SSID.fromSsidString("Cafe-5G"), true);
		assertEquals("secret", alias.psk);
		assertEquals(SSID.fromSsidString("Cafe-5G").getHexSsid(), alias.ssid);
		assertNull(hdb.getProfile(SSID.fromSsidString("Cafe-5G"), false).psk);
		assertNull(hdb.getProfile(SSID.fromSsidString("Elsewhere"), true));
		hdb.dbClose();
	}
}
