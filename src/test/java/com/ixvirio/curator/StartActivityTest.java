/*
 * Robolectric tests of where the launcher activity sends the user. Without accepted terms it
 * starts the intro and EULA screen, with them the primary screen, and on an unlisted SIM operator
 * the invalid-carrier screen. Each test sets its state before launch() and then reads the first
 * activity started.
 */
package com.ixvirio.curator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /** Starts the launcher activity and lets its splash timer fire. */
    private Activity launch() throws InterruptedException {
        // Launched with the MAIN/LAUNCHER intent, as the home screen would start it.
        Activity a = Robolectric.buildActivity(StartActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Polls for at most 5 s, sleeping 50 ms and draining the looper each round. It stops as
        // soon as the activity finishes, starts another activity or shows a dialog.
        // peekNextStartedActivity leaves the intent queued for the test to read.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && !a.isFinishing()
                && shadowOf(a).peekNextStartedActivity() == null && ShadowAlertDialog.getLatestAlertDialog() == null) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return a;
    }

    @Test
    public void withoutAcceptedTermsTheIntroSequenceStarts() throws Exception {
        Activity a = launch();
        assertEquals("com.ixvirio.curator.standardDialogs.eula.IntroEulaCombinedActivity",
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withAcceptedTermsThePrimaryScreenOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Writes 1 under global-tc-accepted in the hotspotservice preferences before launch reads
        // them.
        app.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE).edit().putInt("global-tc-accepted", 1).commit();
        Activity a = launch();
        Intent primary = shadowOf(a).getNextStartedActivity();
        assertEquals("com.ixvirio.curator.OffloaderActivity", primary.getComponent().getClassName());
        // The flags must equal FLAG_ACTIVITY_CLEAR_TOP exactly, so any extra flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, primary.getFlags());
        assertTrue(a.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aCarrierOffTheAllowListGetsTheInvalidCarrierScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The SIM operator is set to 310260, which the test expects to be off the allow list.
        shadowOf((android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("310260");
        Activity a = launch();
        assertEquals(InvalidCarrierActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
