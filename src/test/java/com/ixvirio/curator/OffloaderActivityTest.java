/*
 * Opens OffloaderActivity and checks its pager pages and its slider. open and answerPermissions
 * take the screen through creation and the permission answer, and each idles the main looper so
 * posted work runs. The pager gets its adapter only after the permissions are answered. The slider
 * test clicks each button in turn and compares the running service's connectivity preference with
 * the value ConnectivityPreference gives for the Cpref at that position.
 */
package com.ixvirio.curator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.ixvirio.curator.fragments.CSpireStaticScreenFragment;
import com.ixvirio.curator.fragments.SliderScreenFragment;
import com.ixvirio.hotspot.service.HotspotService;
import com.ixvirio.hotspot.service.IntelligentNetworkManager;
import com.ixvirio.meter.controller.db.DataboosterContentProvider;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The primary screen, its pages and its slider page. */
@RunWith(RobolectricTestRunner.class)
public class OffloaderActivityTest {

	/**
	 * Runs before each test, so the provider exists before the screen is built.
	 */
	@Before
	public void startMeterProvider() {
		// Android creates the provider at process start; Robolectric does so on first use
		Robolectric.setupContentProvider(DataboosterContentProvider.class);
	}

	/** Opens the primary screen as StartActivity does once the terms are accepted. */
	static OffloaderActivity open() {
		Application app = RuntimeEnvironment.getApplication();
		// The intent names the class from the signup_primary_activity_class resource, while the
		// activity built is OffloaderActivity itself.
		Intent primary = new Intent().setClassName(app, app.getString(R.string.signup_primary_activity_class));
		OffloaderActivity a = (OffloaderActivity) Robolectric.buildActivity(OffloaderActivity.class, primary).setup().get();
		// idle(0) runs only the work already due on the main looper, without moving the clock.
		idle(0);
		return a;
	}

	/** The user answers the permission request: every permission granted. */
	static void answerPermissions(OffloaderActivity a) {
		ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		// Builds one result per requested permission, all PERMISSION_GRANTED, in request order.
		int[] granted = new int[request.requestedPermissions.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		// Calls the callback directly, as the system would after the user answers.
		a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		idle(0);
	}

	static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static ViewPager pager(OffloaderActivity a) {
		return (ViewPager) a.findViewById(R.id.offloader_pager);
	}

	/** The page at a position the pager has already made (the current one and its neighbours). */
	static Fragment page(OffloaderActivity a, int position) {
		ViewPager p = pager(a);
		// For a position the pager has already made, instantiateItem hands back the fragment the
		// adapter holds.
		return (Fragment) p.getAdapter().instantiateItem(p, position);
	}

	@Test
	public void aNewUserSeesTheDefaultPagesOnceThePermissionsAreAnswered() {
		OffloaderActivity a = open();
		// There is no adapter until the permission request is answered.
		assertNull(pager(a).getAdapter());

		answerPermissions(a);
		// A new user gets three pages, with the static screen first and the slider second.
		assertEquals(3, pager(a).getAdapter().getCount());
		assertEquals(CSpireStaticScreenFragment.class, page(a, 0).getClass());
		assertEquals(SliderScreenFragment.class, page(a, 1).getClass());
		assertEquals(a.getString(R.string.app_name), a.getTitle().toString());
	}

	@Test
	public void eachSliderPositionStoresItsConnectivityPreference() {
		// The service is created before the screen, so the slider's choices reach a running
		// service, whose preference the loop then reads.
		HotspotService service = Robolectric.buildService(HotspotService.class).create().get();
		OffloaderActivity a = open();
		answerPermissions(a);
		pager(a).setCurrentItem(1);
		// One second lets the page change settle and gives the slider page its view.
		idle(1);
		ViewGroup buttons = (ViewGroup) page(a, 1).getView().findViewById(R.id.slider_buttons);
		// At least two buttons are needed for the loop to check more than one choice.
		assertTrue(buttons.getChildCount() >= 2);

		for (int i = 0; i < buttons.getChildCount(); i++) {
			buttons.getChildAt(i).performClick();
			idle(1);
			// Button i maps to the Cpref with ordinal i, and the preferences are compared as
			// doubles within 1e-6.
			assertEquals("position " + i,
					ConnectivityPreference.getConnectivityPreference(ConnectivityPreference.Cpref.values()[i]),
					IntelligentNetworkManager.connectivityPreference(service), 1e-6);
		}
		// Moving to the slider page sets the activity title to the slider's title.
		assertEquals(a.getString(R.string.slider_fragment_title), a.getTitle().toString());
	}
}
