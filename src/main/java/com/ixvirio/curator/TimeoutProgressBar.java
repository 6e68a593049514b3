/*
 * A progress bar that counts down a remaining time on a background schedule. reset stores the
 * total, remaining and step, cancels any running countdown and schedules updateView at a fixed
 * rate. Each tick shows the remaining time and then subtracts the step. The countdown cancels
 * itself once the remaining time reaches zero.
 */
package com.ixvirio.curator;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ProgressBar;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TimeoutProgressBar extends ProgressBar {

    private final String TAG = "TimeoutProgressBar";

    private int DEFAULT_TOTAL_TIME = 60 * 1000;
    private int DEFAULT_REMAINING_TIME = 60 * 1000;
    private int DEFAULT_FREQUENCY = 1000;

    /**
     * Instance fields initialize in textual order, so DEFAULT_FREQUENCY is already 1000 here and
     * the single scheduler thread ends after one idle second.
     */
    private final ScheduledExecutorService scheduler =
            newScheduler(DEFAULT_FREQUENCY);

    ScheduledFuture mViewUpdater;

    int mFrequency;
    int mRemainingTime;
    int mTotalTime;

    public TimeoutProgressBar(Context context) {
        super(context);
    }

    public TimeoutProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeoutProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private synchronized void updateView() {
        // cancel(true) in stop can interrupt the scheduler thread during a run, and an interrupted
        // run returns without changing the progress.
        if (Thread.currentThread().isInterrupted()) {
            return;
        }
        getProgress();
        if (mRemainingTime <= 0) {
            setProgress(0);
            stop();
        } else {
            // E.g. reset(60000, 60000, 1000): ticks one to sixty show 60000 down to 1000, and the
            // sixty-first sees 0, sets progress 0 and cancels itself.
            int newProgress = mRemainingTime;
            setProgress(newProgress);
            mRemainingTime -= mFrequency;

        }
    }

    public synchronized void reset(int totalTime, int remainingTime, int frequency) {
        mTotalTime = totalTime;
        mRemainingTime = remainingTime;
        mFrequency = frequency;

        Log.d(TAG, "reset" + "(totalTime=" + totalTime + ", remainingTime=" + remainingTime
                + ", frequency=" + frequency);
        // Cancelling first keeps only one updater alive, since each call replaces mViewUpdater.
        stop();

        setMax(mTotalTime);

        final Runnable updateRunnable = new Runnable() {
            public void run() {
                 TimeoutProgressBar.this.updateView();
            }
        };

        // The first tick waits one full frequency period, and the next ticks follow at that same
        // fixed rate.
        mViewUpdater =
                scheduler.scheduleAtFixedRate(updateRunnable, frequency, frequency,
                        TimeUnit.MILLISECONDS);

    }

    private void stop() {
        if (mViewUpdater != null) {
            // Passing true interrupts a run already in progress, which the check at the start of
            // updateView honors.
            mViewUpdater.cancel(true);
        }
    }

    /**
     * One thread that ends after being idle for keepAliveMillis and is started again when needed.
     */
    private static ScheduledExecutorService newScheduler(long keepAliveMillis) {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        executor.setKeepAliveTime(keepAliveMillis, TimeUnit.MILLISECONDS);
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
}
