/*
 * Robolectric test that broadcasts a page list, as the hotspot service would, and checks that the
 * primary screen's pager is rebuilt from it in the order given. It opens the activity and answers
 * its permission request through helpers of OffloaderActivityTest. It then drains the main looper
 * before reading the pager's adapter and its pages.
 */
package com.ixvirio.curator;

import static com.ixvirio.curator.OffloaderActivityTest.answerPermissions;
import static com.ixvirio.curator.OffloaderActivityTest.idle;
import static com.ixvirio.curator.OffloaderActivityTest.open;
import static com.ixvirio.curator.OffloaderActivityTest.page;
import static com.ixvirio.curator.OffloaderActivityTest.pager;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.ixvirio.curator.fragments.MeterScreenFragment;
import com.ixvirio.curator.fragments.StaticScreenFragment;
import com.ixvirio.meter.controller.db.DataboosterContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The service's page list reaching the primary screen through OffloaderIntentReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class OffloaderPageListTest {

	@Test
	public void aPageListFromTheServiceReplacesThePages() {
		// Robolectric creates content providers only when set up, so the meter provider is
		// registered before the screen opens.
		Robolectric.setupContentProvider(DataboosterContentProvider.class);
		OffloaderActivity a = open();
		answerPermissions(a);

		// setPackage limits delivery to the app's own package; two page names are expected to give
		// two pages, matched by position to fragment classes.
		Intent update = new Intent("com.ixvirio.hotspot.HotspotService.UpdateUIViewPages").setPackage(a.getPackageName());
		update.putExtra("view-pager-pages", new String[] { "meter-page", "static-page" });
		a.sendBroadcast(update);
		// Delivery and the pager rebuild run on the main looper, so it is drained before any
		// assert.
		idle(0);

		assertEquals(2, pager(a).getAdapter().getCount());
		assertEquals(MeterScreenFragment.class, page(a, 0).getClass());
		assertEquals(StaticScreenFragment.class, page(a, 1).getClass());
	}
}
