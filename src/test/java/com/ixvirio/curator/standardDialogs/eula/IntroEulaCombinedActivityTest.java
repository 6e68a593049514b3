/*
 * Robolectric tests of the combined intro and licence-terms screen, each starting it for a result.
 * They check that it shows the accept button and starts a service intent announcing the screen as
 * displayed, and that the terms link opens the terms page, which loads a bundled HTML asset.
 * Accepting or declining writes the answer into shared preferences and finishes with RESULT_OK and
 * an "accepted" extra. Accepting finishes only once the permission request is answered, even when
 * a recreated activity gets the answer; declining goes through a confirmation dialog first.
 */
package com.ixvirio.curator.standardDialogs.eula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.ixvirio.curator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IntroEulaCombinedActivityTest
{
	/**
	 * Robolectric's application, whose shared preferences the activity writes and storedAnswer
	 * reads back.
	 */
	private final Context mContext = RuntimeEnvironment.getApplication();

	/** Started for a result, as StartActivity starts the intro sequence. */
	private ActivityController<IntroEulaCombinedActivity> startIntro()
	{
		// An explicit component built from the app's package and the activity class, so the intent
		// resolves to this activity.
		Intent i = new Intent();
		i.setClassName(mContext.getPackageName(), IntroEulaCombinedActivity.class.getName());
		// setup() drives create, start, resume and makes the window visible, so views can be
		// clicked at once.
		return Robolectric.buildActivity(IntroEulaCombinedActivity.class, i).setup();
	}

	private int storedAnswer()
	{
		// The stored answer: 0 when nothing was written, 1 after accepting and -1 after declining,
		// as the tests below assert.
		return mContext.getSharedPreferences("hotspotservice", 0).getInt("global-tc-accepted", 0);
	}

	@Test
	public void freshInstallShowsIntroAndReadTermsOpensTermsPage() throws Exception
	{
		IntroEulaCombinedActivity intro = startIntro().get();
		assertEquals(View.VISIBLE, intro.findViewById(R.id.combined_accept_button).getVisibility());
		// getNextStartedService takes the oldest started service intent off the shadow's queue;
		// here that is the screen-state report.
		Intent state = shadowOf(intro.getApplication()).getNextStartedService();
		assertEquals("com.ixvirio.hotspot.HotspotService.EulaScreenState", state.getAction());
		assertTrue(state.getBooleanExtra("displayed", false));

		// The terms link must start the terms page for a result, not with a plain start.
		intro.findViewById(R.id.tos_tv1).performClick();
		ShadowActivity.IntentForResult started = shadowOf(intro).getNextStartedActivityForResult();
		assertEquals(DisplayGlobalEULAActivity.class.getName(), started.intent.getComponent().getClassName());

		// Building the terms page from the captured intent keeps any extras the intro put on it.
		DisplayGlobalEULAActivity terms = Robolectric.buildActivity(DisplayGlobalEULAActivity.class, started.intent).setup().get();
		assertEquals(View.VISIBLE, terms.getBottomView().getVisibility());
		WebView wv = terms.getWebView();
		// The web view's load may be posted, so this polls up to 40 times with 50 ms sleeps, about
		// two seconds, idling the main looper so posted work runs, and stops once a URL is
		// recorded.
		for (int n = 0; n < 40 && shadowOf(wv).getLastLoadedUrl() == null; n++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("file:///android_asset/global_tc.html", shadowOf(wv).getLastLoadedUrl());
		// Opening the asset shows the file behind the URL is packaged; a missing asset throws and
		// fails the test.
		terms.getAssets().open("global_tc.html").close();
	}

	@Test
	public void acceptingStoresAnswerAsksPermissionsAndReturnsAccepted()
	{
		IntroEulaCombinedActivity intro = startIntro().get();
		intro.findViewById(R.id.combined_accept_button).performClick();
		// The answer 1 is written before the permission reply arrives, so it does not depend on
		// the grant.
		assertEquals(1, storedAnswer());

		ShadowActivity.PermissionsRequest req = shadowOf(intro).getLastRequestedPermission();
		List<String> asked = Arrays.asList(req.requestedPermissions);
		assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE)));
		// While the permission request is pending the activity must stay open.
		assertFalse(intro.isFinishing());

		int[] granted = new int[req.requestedPermissions.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		// Granting every requested permission under the same request code plays the system's
		// reply.
		intro.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);
		assertTrue(intro.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
		assertTrue(shadowOf(intro).getResultIntent().getBooleanExtra("accepted", false));
	}

	@Test
	public void permissionAnswerReachingARecreatedIntroStillReturnsAccepted()
	{
		ActivityController<IntroEulaCombinedActivity> controller = startIntro();
		controller.get().findViewById(R.id.combined_accept_button).performClick();
		ShadowActivity.PermissionsRequest req = shadowOf(controller.get()).getLastRequestedPermission();

		// recreate() destroys the activity and builds a new instance from saved state, as a
		// rotation would; the reply then reaches the new instance with the old request code, so
		// the accept must survive the recreation.
		IntroEulaCombinedActivity recreated = controller.recreate().get();
		int[] granted = new int[req.requestedPermissions.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		recreated.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, granted);
		assertTrue(recreated.isFinishing());
		assertTrue(shadowOf(recreated).getResultIntent().getBooleanExtra("accepted", false));
	}

	@Test
	public void decliningStoresAnswerAndReturnsNotAccepted()
	{
		ActivityController<IntroEulaCombinedActivity> controller = startIntro();
		IntroEulaCombinedActivity intro = controller.get();
		intro.findViewById(R.id.decline_tv1).performClick();
		// Declining opens a confirmation dialog instead of finishing at once.
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		assertFalse(intro.isFinishing());

		confirm.findViewById(R.id.tc_confirm_close).performClick();
		// -1 marks a declined licence, apart from 0 for no answer yet.
		assertEquals(-1, storedAnswer());
		assertTrue(intro.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
		// The default true makes this check fail if the extra is missing, so the result must carry
		// accepted=false explicitly.
		assertFalse(shadowOf(intro).getResultIntent().getBooleanExtra("accepted", true));
		// Pausing the finishing activity must close the dialog so no dialog outlives it.
		controller.pause();
		assertFalse(confirm.isShowing());
	}
}
