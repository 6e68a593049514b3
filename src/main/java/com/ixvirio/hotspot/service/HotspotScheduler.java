package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvirio.hotspot.core.Hotspot;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The service's task schedule: at most one item per task type (the task's class name), persisted
 * so that it outlives the service. The scheduler alarm and DeferredJobService run
 * evaluateTaskQueue, which rebuilds each due task from its item and runs it.
 */
public class HotspotScheduler {

	private static final String TAG = "HotspotScheduler";
	private static final String PREFS = "hotspotscheduler";
	private static final String SCHEDULE = "schedule";

	private final Map<String, HotspotSchedulerItem> mQueue = new HashMap<String, HotspotSchedulerItem>();
	private final Set<String> mRunningTasks = Collections.synchronizedSet(new HashSet<String>());
	private boolean mEvaluating = false;
	private final SharedPreferences mPrefs;

	public HotspotScheduler() {
		mPrefs = appContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		try {
			JSONObject schedule = new JSONObject(mPrefs.getString(SCHEDULE, "{}"));
			for (Iterator<String> it = schedule.keys(); it.hasNext();) {
				String type = it.next();
				JSONObject item = schedule.getJSONObject(type);
				HotspotSchedulerItem si = new HotspotSchedulerItem(type, item.getLong("time"));
				JSONObject params = item.getJSONObject("params");
				for (Iterator<String> p = params.keys(); p.hasNext();) {
					String key = p.next();
					si.addParameter(key, params.isNull(key) ? null : params.getString(key));
				}
				mQueue.put(type, si);
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "cannot restore the schedule: " + e);
		}
	}

	/** The application's context, which the scheduler and the notification manager work in. */
	static Context appContext() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			throw new IllegalStateException("no application context", e);
		}
	}

	public void addRunningTask(String type) {
		mRunningTasks.add(type);
	}

	public void removeRunningTask(String type) {
		mRunningTasks.remove(type);
	}

	/** Queues the item, replacing any item of its type. */
	public synchronized void addScheduleItem(HotspotSchedulerItem item) {
		mQueue.put(item.getType(), item);
		saveSchedule(false);
	}

	public synchronized void rescheduleItem(HotspotSchedulerItem item, long time) {
		item.mTime = time;
		addScheduleItem(item);
	}

	/** Moves the item of this type to the time, queueing a new one if there is none. */
	public synchronized void rescheduleItem(String type, long time) {
		HotspotSchedulerItem item = mQueue.get(type);
		rescheduleItem(item != null ? item : new HotspotSchedulerItem(type, time), time);
	}

	public synchronized void cancelScheduleItem(String type) {
		if (mQueue.remove(type) != null) {
			saveSchedule(false);
		}
	}

	public synchronized void cancelAllScheduleItemExcluding(String[] types) {
		mQueue.keySet().retainAll(Arrays.asList(types));
		saveSchedule(false);
	}

	public synchronized boolean scheduleItemExists(String type) {
		return mQueue.containsKey(type);
	}

	public synchronized boolean isRunning() {
		return mEvaluating;
	}

	/**
	 * Runs every item that is due, earliest first, on the calling thread. An item is taken off
	 * the queue before its task runs; then the task's next item is queued unless the task queued
	 * one itself. An item whose task type is running now waits for the next evaluation.
	 */
	public void evaluateTaskQueue() {
		List<HotspotSchedulerItem> due = new ArrayList<HotspotSchedulerItem>();
		synchronized (this) {
			if (mEvaluating) {
				return;
			}
			mEvaluating = true;
			long now = System.currentTimeMillis();
			for (HotspotSchedulerItem item : mQueue.values()) {
				if (item.getScheduledTime() <= now) {
					due.add(item);
				}
			}
		}
		Collections.sort(due, new Comparator<HotspotSchedulerItem>() {
			public int compare(HotspotSchedulerItem a, HotspotSchedulerItem b) {
				return Long.compare(a.getScheduledTime(), b.getScheduledTime());
			}
		});
		try {
			for (HotspotSchedulerItem item : due) {
				String type = item.getType();
				if (mRunningTasks.contains(type)) {
					Hotspot.hotspotLog(TAG, type + " is running; left for the next run");
					continue;
				}
				synchronized (this) {
					// cancelled or replaced meanwhile
					if (mQueue.get(type) != item) {
						continue;
					}
					cancelScheduleItem(type);
				}
				try {
					HotspotSchedulableTask task = (HotspotSchedulableTask) Class.forName(type)
							.getConstructor(HotspotSchedulerItem.class).newInstance(item);
					Hotspot.hotspotLog(TAG, "running " + type);
					task.execute();
					HotspotSchedulerItem next = task.getNextSchedulerItem();
					if (next != null && next.getScheduledTime() != HotspotSchedulableTask.INVALID_SCHEDULE_TIME
							&& !scheduleItemExists(type)) {
						addScheduleItem(next);
					}
				} catch (Throwable t) {
					Hotspot.hotspotLog(TAG, "task " + type + " failed: " + t);
					Hotspot.hotspotLogStackTrace(TAG, t);
				}
			}
		} finally {
			synchronized (this) {
				mEvaluating = false;
			}
		}
	}

	/** Writes the queue out, at once when sync is set, else in the background. */
	public synchronized void saveSchedule(boolean sync) {
		JSONObject schedule = new JSONObject();
		try {
			for (HotspotSchedulerItem item : mQueue.values()) {
				JSONObject entry = new JSONObject();
				entry.put("time", item.getScheduledTime());
				entry.put("params", new JSONObject(item.mParameters));
				schedule.put(item.getType(), entry);
			}
		} catch (Exception e) {
			Hotspot.hotspotLog(TAG, "cannot save the schedule: " + e);
			return;
		}
		SharedPreferences.Editor editor = mPrefs.edit().putString(SCHEDULE, schedule.toString());
		if (sync) {
			editor.commit();
		} else {
			editor.apply();
		}
	}

	public void setPreviousSchedulerRunTime() {
		mPrefs.edit().putLong("previous-run-time", System.currentTimeMillis()).apply();
	}

	/** Records when the earliest queued item falls due (0 with an empty queue). */
	public synchronized void setNextSchedulerRunTime() {
		long next = 0;
		for (HotspotSchedulerItem item : mQueue.values()) {
			if (next == 0 || item.getScheduledTime() < next) {
				next = item.getScheduledTime();
			}
		}
		mPrefs.edit().putLong("next-run-time", next).apply();
	}

	/**
	 * A task the scheduler can run. A subclass names its TYPE (its class name) and has a public
	 * (HotspotSchedulerItem) constructor, through which the scheduler rebuilds it.
	 */
	public static abstract class HotspotSchedulableTask {

		public static final long INVALID_SCHEDULE_TIME = -1L;

		protected HotspotSchedulerItem mSchedulerItem;

		public HotspotSchedulableTask() {
		}

		public HotspotSchedulableTask(HotspotSchedulerItem schedulerItem) {
			mSchedulerItem = schedulerItem;
		}

		public abstract String getType();

		/** The item for the run after this one, or null for none. */
		public abstract HotspotSchedulerItem getNextSchedulerItem();

		public abstract long getNextScheduleTime();

		public abstract void execute();

		/** Now plus the policy's period key in seconds, or INVALID_SCHEDULE_TIME when it is not positive or there is no policy. */
		protected static long policyPeriodFromNow(String key) {
			HotspotService service = HotspotService.getInstance();
			if (service == null || service.getHotspotPolicy() == null) {
				return INVALID_SCHEDULE_TIME;
			}
			int period = service.getHotspotPolicy().getValueInteger(key);
			return period > 0 ? System.currentTimeMillis() + period * 1000L : INVALID_SCHEDULE_TIME;
		}

		public HotspotSchedulerItem getSchedulerItem() {
			if (mSchedulerItem == null) {
				mSchedulerItem = new HotspotSchedulerItem(getType(), getNextScheduleTime());
			}
			return mSchedulerItem;
		}

		/** Runs the task now on a thread of its own, outside the schedule. */
		public void executeWithThread() {
			new Thread(new Runnable() {
				public void run() {
					try {
						execute();
					} catch (Throwable t) {
						Hotspot.hotspotLog(TAG, "task " + getType() + " failed: " + t);
					}
				}
			}, getType()).start();
		}
	}

	/** One queued run: the task type, when it is due, and the task's parameters as strings. */
	public static class HotspotSchedulerItem {
		private final String mType;
		private long mTime;
		private final Map<String, String> mParameters = new HashMap<String, String>();

		public HotspotSchedulerItem(String type, long time) {
			mType = type;
			mTime = time;
		}

		public void addParameter(String key, String value) {
			mParameters.put(key, value);
		}

		public void addParameter(String key, boolean value) {
			mParameters.put(key, String.valueOf(value));
		}

		public void addParameter(String key, int value) {
			mParameters.put(key, String.valueOf(value));
		}

		public String getParameter(String key) {
			return mParameters.get(key);
		}

		public boolean getParameterAsBoolean(String key) {
			return Boolean.parseBoolean(mParameters.get(key));
		}

		public int getParameterAsInteger(String key) {
			String value = mParameters.get(key);
			return value == null ? 0 : Integer.parseInt(value);
		}

		public long getScheduledTime() {
			return mTime;
		}

		public String getType() {
			return mType;
		}
	}
}
