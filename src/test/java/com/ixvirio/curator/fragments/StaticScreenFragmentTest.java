/*
 * Robolectric test that the static landing fragment, added to a bare FragmentActivity, sets the
 * title to the app name. It must also show its subtitle in a typeface unlike a plain TextView's
 * and add options menu item 1.
 */
package com.ixvirio.curator.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.ixvirio.curator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StaticScreenFragmentTest {

	@Test
	public void theStaticPageShowsTheAppNameAndState() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, CSpireStaticScreenFragment.newInstance()).commitNow();
		// The drain runs posted work, including the options menu build, before the asserts.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
		TextView subtitle = activity.findViewById(R.id.offloader_landing_page_subtitle);
		assertEquals("Wi-Fi On is on", subtitle.getText().toString());
		// the client font from the assets
		assertNotEquals(new TextView(activity).getTypeface(), subtitle.getTypeface());
		// Menu item id 1 must exist in the activity's options menu.
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(1));
	}
}
