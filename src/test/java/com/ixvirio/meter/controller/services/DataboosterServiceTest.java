/*
 * Runs the traffic-accounting path under Robolectric: byte counters are faked through
 * ShadowTrafficStats, a lost-connection broadcast goes to StateChangedReceiver, and the service
 * intent it starts is fed straight to DataboosterService.onHandleIntent. Totals are then read back
 * through the content provider, so each disconnect must follow the counter changes it should
 * record.
 */
package com.ixvirio.meter.controller.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.ixvirio.meter.controller.db.MobileTrafficTable;
import com.ixvirio.meter.controller.db.TrafficTable;
import com.ixvirio.meter.controller.db.WifiTrafficTable;
import com.ixvirio.meter.controller.receivers.StateChangedReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class DataboosterServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** A network of this type goes down: the receiver starts the service, which dumps the stats. */
	private void disconnect(int type) {
		Intent broadcast = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		broadcast.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
		new StateChangedReceiver().onReceive(app, broadcast);
		// onHandleIntent runs on the test thread, so rows are written before the next counter
		// change; getNextStartedService takes the intent off Robolectric's queue, so each call
		// handles its own.
		Robolectric.buildService(DataboosterService.class).create().get()
				.onHandleIntent(shadowOf(app).getNextStartedService());
	}

	private long total(TrafficTable table) {
		// The provider is expected to answer with one row whose first column holds the table's
		// total bytes.
		Cursor c = app.getContentResolver().query(
				Uri.withAppendedPath(table.getContentUri(), "totalSuffix"), null, null, null, null);
		c.moveToFirst();
		long total = c.getLong(0);
		c.close();
		return total;
	}

	@Test
	public void trafficOnWifiAndMobileLandsInTheProviderTables() {
		ShadowTrafficStats.setMobileRxBytes(0);
		ShadowTrafficStats.setMobileTxBytes(0);
		ShadowTrafficStats.setTotalTxBytes(0);
		ShadowTrafficStats.setTotalRxBytes(1000);
		disconnect(ConnectivityManager.TYPE_WIFI); // first dump only records the baseline
		ShadowTrafficStats.setTotalRxBytes(6000);
		// Received bytes rise from 1000 to 6000 while on Wi-Fi, so 5000 go to the Wi-Fi table.
		disconnect(ConnectivityManager.TYPE_WIFI);
		ShadowTrafficStats.setMobileRxBytes(3000);
		ShadowTrafficStats.setTotalRxBytes(9000);
		// Total and mobile both rise by 3000, so all of it counts as mobile and the Wi-Fi total
		// stays at 5000.
		disconnect(ConnectivityManager.TYPE_MOBILE);
		assertEquals(5000, total(new WifiTrafficTable()));
		assertEquals(3000, total(new MobileTrafficTable()));
	}
}
