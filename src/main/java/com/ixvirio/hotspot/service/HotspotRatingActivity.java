/*
 * A notification whose tap starts this activity, which only puts up a rating dialog: the positive
 * button opens the store's details page for this package, and every way of closing the dialog ends
 * the activity.
 */
package com.ixvirio.hotspot.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ixvirio.hotspot.core.Hotspot;

/**
 * Asks the user to rate the app in the store; the notification of showNotification opens it.
 */
public class HotspotRatingActivity extends Activity {

	/**
	 * Used both as the PendingIntent request code and as the notification ID passed to the
	 * notification manager.
	 */
	private static final int NOTIFICATION_ID = 109;

	public static void showNotification(Context context) {
		// Required because the context need not be an Activity.
		Intent i = new Intent(context, HotspotRatingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(context, NOTIFICATION_ID, i,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		HotspotNotificationManager.getInstance().sendDisplayIntent(NOTIFICATION_ID,
				context.getString(R.string.ds_rating_title), R.drawable.ds_app_icon,
				context.getString(R.string.ds_rating_message), null, 0L, pi, null, false, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this)
				.setTitle(R.string.ds_rating_title)
				.setMessage(R.string.ds_rating_message)
				.setPositiveButton(R.string.ds_rating_rate, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The market: scheme needs a store app; without one startActivity throws,
						// which is only logged, and the dialog still closes.
						try {
							startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + getPackageName())));
						} catch (ActivityNotFoundException e) {
							Hotspot.hotspotLog("HotspotRatingActivity", "no store app: " + e);
						}
					}
				})
				.setNegativeButton(R.string.ds_rating_later, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					// The activity sets no layout of its own, so it ends with the dialog.
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}
}
