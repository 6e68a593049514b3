/*
 * Schedules a repeating, inexact wake-up alarm and turns each alarm broadcast into a start of the
 * hotspot service. onReceive dispatches on the intent action: the alarm event starts the service
 * with the AnalyticsAlarmFired action, boot schedules the alarm one minute out, and unlock
 * schedules it only when no matching PendingIntent exists yet. setAlarm and setRetryAlarm build
 * the same intent with the same request code, so they refer to one PendingIntent and each call
 * replaces the alarm scheduled earlier. When both the device and the app's target API are 26 or
 * higher, the receiver does nothing.
 */
package com.ixvirio.hotspot.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.ixvirio.hotspot.core.Hotspot;

/**
 * AnalyticsAgent receives announcements from the Android system
 * of device boot and user unlock.  (ACTION_BOOT_COMPLETED and
 * ACTION_USER_PRESENT)
 * 
 * The AnalyticsAgent sets up a repeating analytics alarm (every 24h)
 * and, when the alarm fires, starts the hotspot service to handle it.
 * 
 */
public class AnalyticsAgent extends BroadcastReceiver {
	private static final String TAG = "AnalyticsAgent";

    // delay before the first alarm after boot or unlock
    private static final long INITIAL_DELAY = 60000L;
    /**
     * Fifteen minutes (15 * 60000 = 900000 ms), used by setRetryAlarm as both the first delay and
     * the repeat interval.
     */
    private static final long INITIAL_RETRY_DELAY = 15 * 60000L;
    /**
     * This code plus the identical intent from getIntent make every PendingIntent here match, so
     * FLAG_UPDATE_CURRENT reuses it and AlarmManager replaces the earlier alarm rather than adding
     * another.
     */
    private static final int ALARM_REQUEST_CODE = 333;

	/** {@inheritDoc} */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Both conditions must hold: an app targeting below 26 still runs every branch on a newer
		// device, while an app targeting 26 or higher returns here even for boot, so no alarm gets
		// scheduled.
		if (Build.VERSION.SDK_INT >= 26 && HotspotUtil.targetApi(context) >= 26) {
			Hotspot.hotspotLog(TAG, "[Oreo]: Aborting (service start via intent unsupported)");
			return;
		}
		String action = intent.getAction();
        // The alarm broadcast is forwarded as a service start with a different action, restricted
        // by setPackage to components of this app.
        if (action.equals("com.ixvirio.hotspot.HotspotService.AnalyticsAlarmEvent")) {
            Intent serviceStart = new Intent("com.ixvirio.hotspot.HotspotService.AnalyticsAlarmFired");
            serviceStart.setPackage(context.getPackageName());
            context.startService(serviceStart);
        } else if(action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            setAlarm(context, INITIAL_DELAY);
        } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
            // Unlock happens often; scheduling only when no matching PendingIntent exists keeps
            // each unlock from pushing a pending first firing back by another minute.
            if (!alarmSet(context)) {
                setAlarm(context, INITIAL_DELAY);
            }
        }
    }
    
    /**
     * @param context
     * @return true if an analytics alarm has been set but not yet fired
     */
    protected boolean alarmSet(Context context) {
        Intent intent = AnalyticsAgent.getIntent(context);
        // FLAG_NO_CREATE returns null instead of creating one, so a non-null result means a
        // matching PendingIntent already exists.
        PendingIntent pi = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            return true;
        }
        return false;
    }

    private static Intent getIntent (Context context) {
        Intent intent = new Intent("com.ixvirio.hotspot.HotspotService.AnalyticsAlarmEvent");
        intent.setPackage(context.getPackageName());
        return intent;
    }

    /**
     * Default schedule: first firing one day from now, then daily.
     */
    static void setAlarm(Context context) {
        setAlarm(context, AlarmManager.INTERVAL_DAY);
    }

	static void setAlarm(Context context, long initialDelay) {
        try {
            // Elapsed realtime counts from boot including sleep, matching ELAPSED_REALTIME_WAKEUP,
            // so wall-clock changes do not shift the alarm; with INITIAL_DELAY the first firing is
            // about 60 s after this call.
            long firstTime = SystemClock.elapsedRealtime() + initialDelay;
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pi = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, AnalyticsAgent.getIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
            // Inexact repeating lets the system batch the firing with other alarms, so actual
            // times can drift from firstTime and the daily interval.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, AlarmManager.INTERVAL_DAY, pi);
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception setting alarm: " + e.toString());
        }
    }

	static void setRetryAlarm(Context context) {
        try {
            long firstTime = SystemClock.elapsedRealtime() + INITIAL_RETRY_DELAY;
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pi = PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, AnalyticsAgent.getIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
            // Repeats every 15 minutes rather than daily until a later setAlarm call replaces this
            // PendingIntent's alarm.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, INITIAL_RETRY_DELAY, pi);
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception setting retry alarm: " + e.toString());
        }
    }
}
