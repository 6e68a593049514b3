package com.ixvirio.hotspot.service;

import static com.ixvirio.hotspot.core.Hotspot.hotspotLog;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

/**
 * Utility class for managing broadcast intent pending alarms.
 */
@SuppressWarnings("deprecation")
public class Alarm {
    private static final String TAG = "Alarm";
    private PendingIntent mAlarmPendingIntent;
    private String mTask;

    private Context mContext;
    private AlarmManager mAlarmMgr;

    /**
     * Base constructor
     *
     * @param context Context
     * @param task the task name put as an extra into the intent that is broadcast upon trigger
     */
    public Alarm(Context context, String task) {
        // No PendingIntent exists until startAlarm or oneshotAlarm runs, so stopAlarm does nothing
        // before then.
        this.mContext = context;
        this.mTask = task;

        hotspotLog(TAG, "Alarm Created: " + task);

        mAlarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Create the intent for the alarm.
     */
    protected synchronized void prepareAlarmTask() {
        Intent intent = new Intent("com.ixvirio.hotspot.AlarmTaskAction");
        intent.putExtra("task", mTask);
        addExtras(intent);

        // The request code is derived from the task name, so each task gets its own alarm.
        mAlarmPendingIntent = PendingIntent.getBroadcast(mContext,
                String.valueOf(mTask).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        hotspotLog(TAG, "Alarm prepared for " + mTask);
    }

    /**
     * Schedule one shot alarm to trigger after the given delay elapses. Uses the realtime option so
     * that it uses the clock since boot.
     *
     * @param delay the delay in seconds before the alarm triggers
     */
    private void scheduleAlarm(long delay) {
        scheduleAlarm(0, delay);
    }

    /**
     * Start the pending alarm. If alarmPeriod is greater than zero then it uses
     * {@link AlarmManager#setInexactRepeating(int, long, long, PendingIntent)} to set the alarm to
     * a inexact repeating alarm based on the alarmPeriod, else it uses {@link AlarmManager#set(int,
     * long, PendingIntent)} to set a single shot alarm to trigger after the given delay. This uses
     * {@link SystemClock#elapsedRealtime()} which returns the time since boot. This works by adding
     * the delay in seconds to the current time (SystemClock.elapsedRealtime()) to set the time of
     * the alarm. All other parameters are given in seconds.
     *
     * @param alarmPeriod the period of the repeating alarm
     * @param delay the delay in seconds before the alarm triggers
     */
    private void scheduleAlarm(long alarmPeriod, long delay) {
        try {
            if (mAlarmPendingIntent != null) {
                // Use the android clock since boot time
                long triggerTime = SystemClock.elapsedRealtime() + delay * 1000;

                // A period of zero or less gives a one-shot alarm. For example, 60 repeats roughly
                // every 60000 ms, and the system may shift the exact times.
                if (alarmPeriod > 0) {
                    long milliAlarmPeriod = 1000 * alarmPeriod;
                    hotspotLog(TAG, "Alarm scheduling repeating: " + alarmPeriod + "s, after "
                            + triggerTime);

                    mAlarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            triggerTime, milliAlarmPeriod, mAlarmPendingIntent);

                } else {
                    hotspotLog(TAG, "Alarm scheduling single after: " + triggerTime);
                    mAlarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime,
                            mAlarmPendingIntent);
                }
            }
        } catch (Throwable e) {
            hotspotLog(TAG, "Throwable in scheduleAlarm: " + e.toString());
        }
    }

    /**
     * Called by {@link #prepareAlarmTask()} after the task is added to the intent and before the
     * intent is turned into a pending intent. Subclasses can override it to add extras to the
     * alarm intent. By default this method has no action.
     *
     * @param intent the alarm intent
     */
    protected void addExtras(Intent intent) {
        // No extras by default.
    }

    public synchronized void stopAlarm() {
        try {
            if (mAlarmPendingIntent != null) {
                // Rather than cancelling, this moves the alarm to an elapsed time it never
                // reaches. The PendingIntent is kept, so a later startAlarm reports a restart.
                mAlarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, Long.MAX_VALUE,
                        mAlarmPendingIntent);
            }
        } catch (Throwable e) {
            hotspotLog(TAG, "Throwable in stopAlarm: " + e.toString());
        }
    }

    private int applyBaseAlarmPeriod(int incrementalPeriodInSec, HotspotPolicy policy) {
        // The policy value defaults to 60 seconds. For example, an increment of 30 gives a 90
        // second period.
        return policy.getValueInteger("scheduler-alarm-period", 60) + incrementalPeriodInSec;
    }


    public void startAlarmWithBasePeriod(int incrementalPeriodInSec, HotspotPolicy policy) {
        startAlarm(applyBaseAlarmPeriod(incrementalPeriodInSec, policy));
    }

    /**
     * Stop any existing alarm, prepare the intent and schedule it. If alarmPeriodInSec is greater
     * than zero an inexact repeating alarm is set, else a one shot alarm.
     *
     * @param alarmPeriodInSec the alarm period desired in seconds
     * @param firstDelayInSec the delay in seconds before the alarm triggers
     */
    public synchronized Alarm startAlarm(int alarmPeriodInSec, int firstDelayInSec) {

        try {
            if (mAlarmPendingIntent != null) {
                hotspotLog(TAG, "Restarting Alarm " + mTask);
                stopAlarm();
            } else {
                hotspotLog(TAG, "Starting Alarm " + mTask);
            }
            prepareAlarmTask();
            scheduleAlarm(alarmPeriodInSec, firstDelayInSec);

        } catch (Throwable e) {
            hotspotLog(TAG, "Throwable in startAlarm: " + e.toString());
        }

        return this;
    }

    /**
     * @return this
     */
    public Alarm startAlarm(int alarmPeriodInSec) {
        // The first trigger comes one full period after the call. For example, 90 fires first at
        // about 90 s, then roughly every 90 s.
        return startAlarm(alarmPeriodInSec, alarmPeriodInSec);
    }


    /**
     * Fires an Alarm once in the specified number of seconds, using the waking elapsed realtime
     * clock.
     *
     * @param delay in seconds before the alarm fires.
     * @return this
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public Alarm oneshotAlarm(long delay) {
        try {
            hotspotLog(TAG, "Alarm one shot after: " + delay + " secs");
            // Reuses an existing PendingIntent. This one-shot therefore replaces any repeating
            // alarm already set on it.
            if (mAlarmPendingIntent == null) {
                prepareAlarmTask();
            }

            long triggerTime = SystemClock.elapsedRealtime() + delay * 1000;

            mAlarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, mAlarmPendingIntent);
        } catch (Throwable e) {
            hotspotLog(TAG, "Throwable in oneshotAlarm: " + e.toString());

        }
        return this;
    }
}
