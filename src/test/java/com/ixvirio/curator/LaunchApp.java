/*
 * Finds the launcher activity through the package manager, builds it, and prints its visible
 * texts. It then waits up to ten seconds for the activity to finish, start another activity or
 * show a dialog. The dialog, if it is showing, and then the next activity's screen are printed in
 * turn. texts walks the view tree depth-first and collects every non-empty TextView that is shown.
 */
package com.ixvirio.curator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the launcher does and prints what it shows, then where it goes. Not a test
 * (the normal run skips it): run it with
 * mvn -B -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Takes the first matching activity; if there is none, get(0) throws and the run stops.
        ActivityInfo info = app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo;
        // Setting the explicit component makes the intent match what the launcher would send.
        intent.setClassName(info.packageName, info.name);
        System.out.println("Launcher activity: " + info.name);
        Activity a = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
        System.out.println("Screen: " + texts(a.getWindow().getDecorView()));

        // the splash screen's timer runs on its own thread; wait for it to move on
        long end = System.currentTimeMillis() + 10000;
        // Each round sleeps and then idles the main looper so the timer thread's posted work runs;
        // the loop stops at the first sign of moving on, or after ten seconds.
        while (System.currentTimeMillis() < end && !a.isFinishing()
                && shadowOf(a).peekNextStartedActivity() == null && ShadowDialog.getLatestDialog() == null) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("Dialog: " + texts(d.getWindow().getDecorView()));
        }
        // Unlike the peek above, getNextStartedActivity also removes the intent from the queue.
        Intent next = shadowOf(a).getNextStartedActivity();
        System.out.println("Next activity: " + (next == null ? "none" : next.getComponent().getClassName()));
        if (next != null) {
            try {
                Activity n = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                System.out.println("Its screen: " + texts(n.getWindow().getDecorView()));
            } catch (ClassNotFoundException e) {
                System.out.println("(that class is not in the build yet)");
            }
        }
    }

    private static String texts(View v) {
        // A hidden view and everything under it are left out.
        if (!v.isShown()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Empty texts are skipped, so blank fields add no empty brackets.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append('[').append(((TextView) v).getText()).append("] ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
