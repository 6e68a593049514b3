/*
 * Turns notification requests into DISPLAY_NOTIFICATION intents, has HotspotNotificationData build
 * each Notification from the intent's extras, and posts it under a fixed id for each kind of
 * notice. The service status notification keeps its text, icon and flags both in fields and in
 * preferences, so restoreNotificationInfo can reload them and showNotification can post them
 * again. Taps and dismissals arrive as broadcast PendingIntents addressed to this package. Each
 * usage summary posts the reporter's counters for its period and then resets them.
 */
package com.ixvirio.hotspot.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;

import com.ixvirio.hotspot.core.CoreUtils;
import com.ixvirio.hotspot.core.Hotspot;
import com.ixvirio.hotspot.core.HotspotSessionReporter;

/**
 * Posts the app's notifications. Each one is described by a DISPLAY_NOTIFICATION intent, which
 * HotspotNotificationData turns into the Notification. The service status notification (text,
 * icon, flags) is kept in the hotspotservice preferences so that it survives a restart.
 */
public class HotspotNotificationManager {

	private static final String TAG = "HotspotNotificationManager";
	/**
	 * Channel id used for every notification on API 26 and later; sendDisplayIntent creates the
	 * channel before each post.
	 */
	private static final String CHANNEL = "hotspot";

	// 101 (post-login), 107 (blackhole) and 108 (VPN permission) are chosen by their callers.
	private static final int ID_SERVICE = 100;
	private static final int ID_POST_LOGIN = 101;
	private static final int ID_TC = 102;
	private static final int ID_EULA = 103;
	private static final int ID_HND = 104;
	private static final int ID_UPDATE = 105;
	private static final int ID_USAGE_SUMMARY = 106;

	/**
	 * Created on the first getInstance call; the synchronized getter keeps two threads from
	 * creating two instances.
	 */
	private static HotspotNotificationManager sInstance;

	private final Context mContext;
	/**
	 * A null text means there is no status to show, and showNotification returns without posting.
	 */
	private String mText;
	private int mIcon;
	private int mFlags;

	private HotspotNotificationManager() {
		mContext = HotspotScheduler.appContext();
	}

	public static synchronized HotspotNotificationManager getInstance() {
		if (sInstance == null) {
			sInstance = new HotspotNotificationManager();
		}
		return sInstance;
	}

	/** Whether the policy lets the service post its status notification. */
	public boolean notificationsEnabled() {
		HotspotService service = HotspotService.getInstance();
		// With no running service this returns true, and a policy that lacks the key also counts
		// as enabled.
		return service == null || service.getHotspotPolicy().getValueBoolean("notifications-enabled", true);
	}

	/** Posts the service status; flags 1 makes a tap log in, 2 log out, else open the app. */
	public void postNotification(String text, int icon, int flags) {
		// The info is stored before showing because showNotification reads the fields rather than
		// the arguments.
		setNotificationInfo(text, icon, flags);
		showNotification();
	}

	public synchronized void setNotificationInfo(String text, int icon, int flags) {
		mText = text;
		mIcon = icon;
		mFlags = flags;
		// The fields change at once, while apply() writes the preferences in the background.
		prefs().edit().putString("notification-text", text).putInt("notification-icon", icon)
				.putInt("notification-flags", flags).apply();
	}

	public synchronized void restoreNotificationInfo() {
		SharedPreferences p = prefs();
		// Nothing stored gives a null text, so a later showNotification stays silent until a new
		// status is posted.
		mText = p.getString("notification-text", null);
		mIcon = p.getInt("notification-icon", 0);
		mFlags = p.getInt("notification-flags", 0);
	}

	/** Shows the last posted service status again, if there is one and notifications are on. */
	public synchronized void showNotification() {
		if (mText == null || !notificationsEnabled()) {
			return;
		}
		PendingIntent pi;
		// Flags 1 and 2 give a login or logout broadcast, and any other value opens the app.
		if (mFlags == 1 || mFlags == 2) {
			Intent i = new Intent(mFlags == 1 ? "com.ixvirio.hotspot.DO_LOGIN" : "com.ixvirio.hotspot.DO_LOGOUT");
			pi = broadcast(ID_SERVICE, i);
		} else {
			// The package may have no launch activity; the DO_NOTHING broadcast then still gives
			// the notification a tap target.
			Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
			pi = launch != null ? PendingIntent.getActivity(mContext, ID_SERVICE, launch,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
					: broadcast(ID_SERVICE, new Intent("com.ixvirio.hotspot.DO_NOTHING"));
		}
		// The status is ongoing and not auto-cancelled, so it stays until hideNotification removes
		// it.
		sendDisplayIntent(ID_SERVICE, mContext.getString(R.string.app_name), mIcon, mText, null, 0L, pi, null,
				true, false);
	}

	/** Removes the service status; with clear set it is forgotten too, so showNotification keeps away. */
	public void hideNotification(boolean clear) {
		if (clear) {
			// Setting the text to null also clears the stored copy, so a later
			// restoreNotificationInfo finds nothing to show.
			setNotificationInfo(null, 0, 0);
		}
		hideNotification(ID_SERVICE);
	}

	public void hideNotification(int id) {
		manager().cancel(id);
	}

	public void cancelNotificationAfterTimeout(final int id, long timeout) {
		// Posting to the main looper lets any thread call this, even one without its own looper;
		// the notice is cancelled after timeout milliseconds whether or not it was replaced in the
		// meantime.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				hideNotification(id);
			}
		}, timeout);
	}

	public void displayPostLoginNotification(String msg, String title, String url, int icon, boolean connected,
			String hexSsid, String bssid) {
		HotspotService service = HotspotService.getInstance();
		if (service != null) {
			// Display is left to VenueMessage, and nothing is shown while the service is not
			// running.
			new VenueMessage().showNotificationIcon(service, msg, title, url, icon, connected, hexSsid, bssid);
		}
	}

	public void hidePostLoginNotification() {
		hideNotification(ID_POST_LOGIN);
	}

	/** Offers the T&C of a network; a tap opens them with the extras of the bundle. */
	public void displayTCNotification(String title, String ssid, int icon, Bundle bundle) {
		Intent i = new Intent("com.ixvirio.hotspot.DO_DISPLAY_TC");
		if (bundle != null) {
			i.putExtras(bundle);
		}
		// The SSID becomes the message line, and autoCancel removes the notice once it is tapped.
		sendDisplayIntent(ID_TC, title, icon, ssid, null, 0L, broadcast(ID_TC, i), null, false, true);
	}

	public void hideTCNotification() {
		hideNotification(ID_TC);
	}

	/** Whether the global terms still wait for the user's acceptance. */
	public boolean eulaNotifyNeeded() {
		// The notice is needed only when the app requires global terms and the stored acceptance
		// is not exactly 1; a missing value reads as 0.
		return mContext.getResources().getBoolean(R.bool.ds_global_tc_required)
				&& prefs().getInt("global-tc-accepted", 0) != 1;
	}

	/** Asks the user to accept the global terms; dismissing it re-arms the EULA notice alarm. */
	public void showGlobalEULA() {
		Intent eula = new Intent().setClassName(mContext.getPackageName(),
				mContext.getString(R.string.display_global_eula_class)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pi = PendingIntent.getActivity(mContext, ID_EULA, eula,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		boolean clearable = mContext.getResources().getBoolean(R.bool.ds_eula_notification_clearable);
		// A notice that may not be cleared is posted as ongoing, and dismissing a clearable one
		// sends DO_EULA_NOTICE_CLEARED.
		sendDisplayIntent(ID_EULA, mContext.getString(R.string.app_name), R.drawable.ds_status_alert,
				mContext.getString(R.string.ds_notification_eula), null, 0L, pi, null, !clearable, false,
				broadcast(ID_EULA, new Intent("com.ixvirio.hotspot.DO_EULA_NOTICE_CLEARED")), null, -1, null);
		// Records that the EULA notice was shown, in the same preferences as the status.
		prefs().edit().putBoolean("eula-notice-displayed", true).apply();
	}

	public void hideGlobalTCNotification() {
		hideNotification(ID_EULA);
	}

	/** Tells of an often seen hotspot (hex SSID); a tap starts its flow with the intent's extras. */
	public void displayHNDNotification(Intent intent, String ssid) {
		// The flow intent carries every extra of the given intent, such as the ssid and bssid set
		// by the HND check.
		Intent flow = new Intent("com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_FLOW").putExtras(intent);
		// The delete intent uses request code ID_HND + 1000, which is 1104, apart from the tap
		// intent's 104; no large icon is shown.
		sendDisplayIntent(ID_HND, mContext.getString(R.string.app_name), R.drawable.ds_status_online,
				mContext.getString(R.string.ds_notification_hnd, CoreUtils.unhexString(ssid)), null, 0L,
				broadcast(ID_HND, flow), null, false, true,
				broadcast(ID_HND + 1000, new Intent("com.ixvirio.hotspot.DO_OFT_SEEN_HOTSPOT_NOTICE_CLEARED")),
				null, -1, null);
	}

	/** Offers a software update; a tap opens the update's "url" extra. */
	public void displayUpdateNotification(int icon, Intent intent) {
		Intent update = new Intent("com.ixvirio.hotspot.DO_UPDATE").putExtras(intent);
		// The update's "url" extra is passed both inside the tap intent and as the notification's
		// own url.
		sendDisplayIntent(ID_UPDATE, mContext.getString(R.string.app_name), icon,
				mContext.getString(R.string.ds_notification_update), update.getStringExtra("url"), 0L,
				broadcast(ID_UPDATE, update), null, false, true);
	}

	public void sendUsageSummaryDailyUpdateNotification(HotspotSessionReporter reporter) {
		sendUsageSummary(R.string.ds_usage_summary_daily, reporter.getUsageSummaryDailyWifiRX(),
				reporter.getUsageSummaryDailyWifiTX(), reporter.getUsageSummaryDailyMobileRX(),
				reporter.getUsageSummaryDailyMobileTX());
		// The daily counters are reset only after the summary has been posted, so the next day
		// starts from zero.
		reporter.resetUsageSummaryDaily();
	}

	public void sendUsageSummaryWeeklyUpdateNotification(HotspotSessionReporter reporter) {
		sendUsageSummary(R.string.ds_usage_summary_weekly, reporter.getUsageSummaryWeeklyWifiRX(),
				reporter.getUsageSummaryWeeklyWifiTX(), reporter.getUsageSummaryWeeklyMobileRX(),
				reporter.getUsageSummaryWeeklyMobileTX());
		reporter.resetUsageSummaryWeekly();
	}

	public void sendUsageSummaryMonthlyUpdateNotification(HotspotSessionReporter reporter) {
		sendUsageSummary(R.string.ds_usage_summary_monthly, reporter.getUsageSummaryMonthlyWifiRX(),
				reporter.getUsageSummaryMonthlyWifiTX(), reporter.getUsageSummaryMonthlyMobileRX(),
				reporter.getUsageSummaryMonthlyMobileTX());
		reporter.resetUsageSummaryMonthly();
	}

	private void sendUsageSummary(int title, long wifiRx, long wifiTx, long mobileRx, long mobileTx) {
		// The Wi-Fi line becomes the message, and both lines go into the text array as the
		// expanded content.
		String[] text = {
				mContext.getString(R.string.ds_usage_summary_wifi, size(wifiRx), size(wifiTx)),
				mContext.getString(R.string.ds_usage_summary_mobile, size(mobileRx), size(mobileTx)) };
		sendDisplayIntent(ID_USAGE_SUMMARY, mContext.getString(title), R.drawable.ds_status_online, text[0], null,
				0L, broadcast(ID_USAGE_SUMMARY, new Intent("com.ixvirio.hotspot.DO_NOTHING")), text, false, true);
	}

	public void sendDisplayIntent(int id, String title, int icon, String msg, String url, long when,
			PendingIntent contentIntent, String[] text, boolean ongoing, boolean autoCancel) {
		// This short form posts with no delete intent, no sound and no large icon (option -1).
		sendDisplayIntent(id, title, icon, msg, url, when, contentIntent, text, ongoing, autoCancel, null, null, -1,
				null);
	}

	/**
	 * Builds the DISPLAY_NOTIFICATION intent and posts the notification it describes. when 0 means
	 * now; largeIconOption -1 shows no large icon, 2 loads it from largeIconPath and any other
	 * value reuses the icon.
	 */
	public void sendDisplayIntent(int id, String title, int icon, String msg, String url, long when,
			PendingIntent contentIntent, String[] text, boolean ongoing, boolean autoCancel,
			PendingIntent deletingIntent, String soundUrl, int largeIconOption, String largeIconPath) {
		// A when of 0 is replaced by the current time, so the notification is stamped at the
		// moment it is posted.
		Intent i = new Intent("com.ixvirio.hotspot.ACTION.DISPLAY_NOTIFICATION")
				.putExtra("notificationId", id).putExtra("title", title).putExtra("icon", icon)
				.putExtra("msg", msg).putExtra("url", url)
				.putExtra("when", when != 0L ? when : System.currentTimeMillis())
				.putExtra("text", text).putExtra("onGoing", ongoing).putExtra("autoCancel", autoCancel)
				.putExtra("soundUrl", soundUrl).putExtra("largeIconOption", largeIconOption)
				.putExtra("largeIconPath", largeIconPath);
		// The pending intents are added only when given, so the data builder never sees a null
		// extra for them.
		if (contentIntent != null) {
			i.putExtra("pendingIntent", contentIntent);
		}
		if (deletingIntent != null) {
			i.putExtra("deletingIntent", deletingIntent);
		}
		try {
			Notification n = new HotspotNotificationData(i).getNotification(mContext);
			NotificationManager nm = manager();
			if (Build.VERSION.SDK_INT >= 26) {
				nm.createNotificationChannel(new NotificationChannel(CHANNEL,
						mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
				// From API 26 a notification needs a channel, so the built notification is rebuilt
				// with the channel id set.
				n = Notification.Builder.recoverBuilder(mContext, n).setChannelId(CHANNEL).build();
			}
			nm.notify(id, n);
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "cannot post notification " + id + ": " + e);
		}
	}

	private PendingIntent broadcast(int requestCode, Intent intent) {
		// Naming the package keeps the broadcast inside this app.
		intent.setPackage(mContext.getPackageName());
		// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
		// request code and intent, so a repost carries the latest extras.
		return PendingIntent.getBroadcast(mContext, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private NotificationManager manager() {
		return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences("hotspotservice", Context.MODE_PRIVATE);
	}

	private String size(long bytes) {
		// Formats a byte count as a short, locale-aware size string for the usage summary lines.
		return Formatter.formatShortFileSize(mContext, bytes);
	}
}
