package com.ixvirio.hotspot.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ixvirio.hotspot.core.Hotspot;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Notification data read from an Intent.
 */
public class HotspotNotificationData {
	private static final String TAG = "HotspotNotificationData";
	
	/**
	 * Marks int extras that were absent from the Intent. Absent string extras stay null and "when"
	 * falls back to 0.
	 */
	private static final int INVALID = -1;
	
	public int mNotificationId;
	public boolean mOngoing;
	public boolean mAutoCancel;
	public int mIconId;
	public long mWhen;
	public int mLargeIconOption;
	public String mLargeIconPath;
	public String mTitle;
	public String [] mText;
	public String mTickerText;
	public String mMsg;
	public String mSoundUrl;
	public String mUrl;
	public PendingIntent mPendingIntent;
	
	/**
	 * Pending Intent to be launched when a notification is deleted.
	 */
	public PendingIntent mDeletingIntent;

	/**
	 * Constructs a new instance using data in the Intent.
	 */
	public HotspotNotificationData(Intent baseIntent) {
		mNotificationId = baseIntent.getIntExtra("notificationId", INVALID);
		Hotspot.hotspotLog(TAG, Log.INFO, "Constructing NotificationID: " + mNotificationId);
		mOngoing = baseIntent.getBooleanExtra("onGoing", false);
		mAutoCancel = baseIntent.getBooleanExtra("autoCancel", false);
		mIconId = baseIntent.getIntExtra("icon", INVALID);
		mWhen = baseIntent.getLongExtra("when", 0);
		mLargeIconOption = baseIntent.getIntExtra("largeIconOption", INVALID);
		mLargeIconPath = baseIntent.getStringExtra("largeIconPath");
		mTitle = baseIntent.getStringExtra("title");
		mText = baseIntent.getStringArrayExtra("text");
		mTickerText = baseIntent.getStringExtra("tickerText");
		mMsg = baseIntent.getStringExtra("msg");
		mSoundUrl = baseIntent.getStringExtra("soundUrl");
		mUrl = baseIntent.getStringExtra("url");
		// Read only when present, so a missing extra leaves the field null.
		mPendingIntent = baseIntent.hasExtra("pendingIntent")
				? (PendingIntent) baseIntent.getParcelableExtra("pendingIntent")
				: null;
		mDeletingIntent = baseIntent.hasExtra("deletingIntent")
				? (PendingIntent) baseIntent.getParcelableExtra("deletingIntent")
				: null;
		
		Hotspot.hotspotLog(TAG, "LargeIconOption: " + mLargeIconOption);
		Hotspot.hotspotLog(TAG, "LargeIconPath: " + mLargeIconPath);
	}
	
	/**
	 * Generates and returns a Notification based on the Notification data.
	 */
	public Notification getNotification(Context context) {
		Bitmap largeIconBitmap = null;
		Notification notification = null;

		// create the largeIconBitmap for use with the Notification generation calls.
		if (mLargeIconOption != INVALID) {
			// option 2: large icon loaded from a file path
			if (mLargeIconOption == 2 && mLargeIconPath != null) {
				// createFromPath may return a non-bitmap drawable or null. In either case no large
				// icon is set.
				Drawable d = Drawable.createFromPath(mLargeIconPath);
				if (d instanceof BitmapDrawable) {
					largeIconBitmap = ((BitmapDrawable) d).getBitmap();
				}
			} else {
				// Any other option, or option 2 without a path, reuses the small icon resource as
				// the large icon.
				largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), mIconId);
			}
		}
		
		// Text lines choose the compat path. That path needs at least one element because it reads
		// mText[0].
		if(mText == null || mText.length == 0)
		{
			if (isNotificationBuilderSupported()) {
				Hotspot.hotspotLog(TAG, Log.INFO, "Using builder path");
				notification = buildNotificationWithBuilder(context, largeIconBitmap);
			} else {
				Hotspot.hotspotLog(TAG, Log.INFO, "Using pre-honeycomb path");
				notification = buildNotificationPreHoneycomb(context);
			}
		}
		else
		{
			Hotspot.hotspotLog(TAG, Log.INFO, "Using layout path");
			notification = buildNotificationWithLayout(context, largeIconBitmap);
		}
		
		// Applied after building so all three paths get the delete, ticker and sound settings.
		if (mDeletingIntent != null) {
			notification.deleteIntent = mDeletingIntent;
		}
		
		// Add ticker text, if supplied
		if ((mTickerText != null)) {
			notification.tickerText = mTickerText;
		}

		// Add sound, if supplied.
		if (mSoundUrl != null && mSoundUrl.length() > 0) {
			try {
				notification.sound = Uri.parse(mSoundUrl);
			} catch (Exception e) {
				Hotspot.hotspotLogStackTrace(TAG, e);
			}
		}
		return notification;
	}
	
	/**
	 * Verifies that the running version of Android supports Notification.Builder.
	 * @return if running Honeycomb or later.
	 */
	private boolean isNotificationBuilderSupported() {
		boolean supported = false;
		try {
			// The version test short-circuits, so the class lookup only runs on API 11 or later.
			if (Build.VERSION.SDK_INT >= 11 &&
					Class.forName("android.app.Notification$Builder") != null) {
				supported = true;
			}
		} catch (ClassNotFoundException e) {
			// Should not happen, as we've checked the version.
			supported = false;
		}
		return supported;
	}
	
	/**
	 * Generates a Notification using the available android.app.Notification APIs.
	 */
	private Notification buildNotificationPreHoneycomb(Context context) {
		// The constructor's time is replaced by mWhen just below. An empty ticker stays unless
		// tickerText is supplied.
		Notification notification = new Notification(mIconId, "", System.currentTimeMillis());
		try {
			notification.when = mWhen;
			
			@SuppressWarnings("unchecked")
			Method notificationSetLatestEventInfoMethod = notification.getClass().getMethod("setLatestEventInfo", 
					new Class[] {Context.class, CharSequence.class, CharSequence.class, PendingIntent.class});
			// If this call throws, the flag settings below are skipped and the bare notification
			// is returned.
			notificationSetLatestEventInfoMethod.invoke(notification, context, (CharSequence) mTitle,
					(CharSequence) mMsg, (PendingIntent) mPendingIntent);

			if (mAutoCancel) {
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
			}
			if (mOngoing) {
				// This will make the Notification "Ongoing" and it will not go away.
				notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
			}
		} catch (Exception e) {
		}
		return notification;
	}
	
	/**
	 * Generates a Notification using the Notification.Builder API.
	 * <p>
	 * The <b>largeIconBitmap</b> option is set to <code>null</code>
	 * if mLargeIconOption is set to <code>INVALID</code>.
	 */
	@TargetApi(11)
	private Notification buildNotificationWithBuilder(Context context, Bitmap largeIconBitmap) {
		Notification.Builder notificationBuilder = new Notification.Builder(context)
				.setContentTitle(mTitle)
				.setContentText(mMsg)
				.setContentIntent(mPendingIntent)
				.setSmallIcon(mIconId)
				.setWhen(mWhen);
		
		if (largeIconBitmap != null) {
			notificationBuilder = notificationBuilder.setLargeIcon(largeIconBitmap);
		}
		if (mOngoing) {
			notificationBuilder = notificationBuilder.setOngoing(mOngoing);
		}
		if (mAutoCancel) {
			notificationBuilder = notificationBuilder.setAutoCancel(mAutoCancel);
		}

		// The group key is the current time in hex, for example 1000 ms gives "3e8". Notifications
		// built in different milliseconds therefore never share a group.
		if (Build.VERSION.SDK_INT >= 20)
		{
			// group key derived from the current time
			notificationBuilder.setGroup(String.format(Locale.US, "%x",System.currentTimeMillis()));
		}
		
		/**
		 * Notification.Builder.getNotification() was deprecated in API level 16.
		 * Only use it if we are on an older API.
		 */
		if (Build.VERSION.SDK_INT >= 16) {
			return notificationBuilder.build();
		}
		return notificationBuilder.getNotification();
	}
	
	/**
	 * Generates a Notification using the Compatibility package.
	 * <p>
	 * The <b>largeIconBitmap</b> option is set to <code>null</code>
	 * if mLargeIconOption is set to <code>INVALID</code>.
	 */
	@TargetApi(3)
	private Notification buildNotificationWithLayout(Context context, Bitmap largeIconBitmap) {
		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(context)
				.setContentTitle(mTitle)
				.setContentIntent(mPendingIntent)
				.setContentText(mText[0])
				.setWhen(mWhen);

		// The compat builder needs a small icon, so a platform star stands in when none was
		// supplied.
		if (mIconId != INVALID) {
			notificationBuilder.setSmallIcon(mIconId);
		} else {
			// NOTE: no icon supplied!
			Hotspot.hotspotLog(TAG, Log.ERROR, "Icon not set for Usage Summary notifications");
			notificationBuilder.setSmallIcon(android.R.drawable.btn_star);
		}

		// Inbox style is used only for two or more lines, and every line, including the first, is
		// added. A single line shows only as content text.
		if (mText.length > 1) {
			NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
			style.setBigContentTitle(mTitle);
			for (int i = 0; i < mText.length; i++) {
				style.addLine(mText[i]);
			}
			notificationBuilder.setStyle(style);
		}

		if (largeIconBitmap != null) {
			notificationBuilder = notificationBuilder.setLargeIcon(largeIconBitmap);
		}
		if (mOngoing) {
			notificationBuilder = notificationBuilder.setOngoing(mOngoing);
		}
		if (mAutoCancel) {
			notificationBuilder = notificationBuilder.setAutoCancel(mAutoCancel);
		}

		return notificationBuilder.build();
	}
}
