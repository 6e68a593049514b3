package com.ixvirio.hotspot.service;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a scheduler task in the service process itself, outside HotspotScheduler: when started at
 * once, then again at each time the task gives as its next, until stop.
 */
abstract class TaskTimer {

	private Timer mTimer = null;

	TaskTimer(boolean start) {
		if (start) {
			mTimer = new Timer(getClass().getSimpleName(), true);
			schedule(new Date());
		}
	}

	/** A new task for each run. */
	abstract HotspotScheduler.HotspotSchedulableTask newTask();

	private synchronized void schedule(Date when) {
		if (mTimer == null) {
			return;
		}
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				HotspotScheduler.HotspotSchedulableTask task = newTask();
				try {
					task.execute();
				} catch (Throwable t) {
					Hotspot.hotspotLog("TaskTimer", "task " + task.getType() + " failed: " + t);
				}
				long next = task.getNextScheduleTime();
				if (next != HotspotScheduler.HotspotSchedulableTask.INVALID_SCHEDULE_TIME) {
					schedule(new Date(next));
				}
			}
		}, when);
	}

	synchronized void stop() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
}
