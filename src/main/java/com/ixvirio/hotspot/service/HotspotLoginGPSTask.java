/*
 * Turns GPS location updates on after a hotspot login and off again after a policy-defined
 * timeout, as a two-step scheduled task. Each run is driven by a scheduler item that carries a
 * BSSID, a start flag and the id of the process that created it. A start run requests updates and
 * queues a stop item from getNextSchedulerItem, timed by getNextScheduleTime. A stop run cancels
 * pending items of this type, removes the listener and decrements the service's outstanding-thread
 * count. The listener, the location manager and the last reported BSSID all live in the
 * HotspotService singleton.
 */
package com.ixvirio.hotspot.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;

import com.ixvirio.hotspot.core.Hotspot;

import java.util.Date;

public class HotspotLoginGPSTask extends HotspotScheduler.HotspotSchedulableTask {

	private static final String TAG = "HotspotLoginGPSTask";

	public static final String TYPE = HotspotLoginGPSTask.class.getName();
	
	private static final String BSSID = "bssid";
	private static final String STARTGPS_FLAG = "startgps";
	private static final String PID = "process-id";
	
	private String mBssid;
	
	public HotspotLoginGPSTask(String bssid) {
		mBssid = bssid;
		// Builds a start item (flag true) due gps-timeout seconds from now, and records the
		// current PID so that execute can refuse to run it in a later process.
		mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
		mSchedulerItem.addParameter(BSSID, bssid);
		mSchedulerItem.addParameter(STARTGPS_FLAG, true);
		mSchedulerItem.addParameter(PID, android.os.Process.myPid());
	}
	
	public HotspotLoginGPSTask() {
		mBssid = null;
		mSchedulerItem = new HotspotScheduler.HotspotSchedulerItem(getType(), getNextScheduleTime());
		// The item stores an empty BSSID, but the field stays null, so a stop item derived from
		// this task carries a null BSSID.
		mSchedulerItem.addParameter(BSSID, "");
		mSchedulerItem.addParameter(STARTGPS_FLAG, true);
		mSchedulerItem.addParameter(PID, android.os.Process.myPid());
	}
	
	/**
	 * Rebuilds a task from a persisted item; only the BSSID is copied into a field, while the flag
	 * and PID are read from the item at execute time.
	 */
	public HotspotLoginGPSTask(HotspotScheduler.HotspotSchedulerItem schedulerItem) {
		super(schedulerItem);
		mBssid = null;
		if (schedulerItem != null) {
			mBssid = schedulerItem.getParameter(BSSID);
		}
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public HotspotScheduler.HotspotSchedulerItem getNextSchedulerItem() {
		HotspotScheduler.HotspotSchedulerItem nextItem = null;
		// Only a start item produces a follow-up; the stop item it creates has the flag false, so
		// this returns null on the next run and the chain ends after two runs.
		if (mSchedulerItem.getParameterAsBoolean(STARTGPS_FLAG)) {
			nextItem = new HotspotScheduler.HotspotSchedulerItem(getType(),getNextScheduleTime());
			nextItem.addParameter(BSSID, mBssid);
			nextItem.addParameter(STARTGPS_FLAG, false);
			nextItem.addParameter(PID, android.os.Process.myPid());
		}
		return nextItem;
	}
	
	@Override
	public long getNextScheduleTime() {
		long nextTime = 0;
		HotspotService hotspotService = HotspotService.getInstance();
		if (hotspotService == null) {
			Hotspot.hotspotLog(TAG, "null context");
			nextTime = INVALID_SCHEDULE_TIME;
		} else {
			HotspotPolicy policy = hotspotService.getHotspotPolicy();
			if (policy == null) {
				Hotspot.hotspotLog(TAG, "null policy");
				nextTime = INVALID_SCHEDULE_TIME;
			} else {
				// The policy value is in seconds: 60 becomes 60000 ms after now, and 0 schedules
				// immediately, while a negative value yields INVALID_SCHEDULE_TIME.
				int backoffTime = policy.getValueInteger("gps-timeout") * 1000;
				if (backoffTime < 0) {
					Hotspot.hotspotLog(TAG, "invalid schedule interval");
					nextTime = INVALID_SCHEDULE_TIME;
				} else {
					nextTime = System.currentTimeMillis() + backoffTime;
				}
			}
		}
		return nextTime;
	}
	
	@Override
	public void execute() {

		Hotspot.hotspotLog(TAG, "called execute for "+TYPE);
		
		try 
		{
			HotspotService hotspotService = HotspotService.getInstance();
			
			HotspotScheduler sched = hotspotService.getHotspotScheduler();
			
			sched.addRunningTask(TYPE);
			
			try {
	
				if (!hotspotService.haveLocationPermission()) {
					return;
				}
				LocationManager lm = hotspotService.getLocationManager();
				LocationListener locationListener = hotspotService.getLocationListener();
	
				String lastBssid = hotspotService.getLocationBssid();
	
				boolean startGPS = mSchedulerItem.getParameterAsBoolean(STARTGPS_FLAG);
	
				ScanList scanList = new ScanList();
	
				HotspotScheduler.HotspotSchedulerItem nextItem = null;
	
				if (sched.scheduleItemExists(TYPE)) {
					//if it is starting location updates, but one is already pending we don't want to continue:
					//it is only safe to continue if there is no scheduled tasks for this type when starting location updates,
					//or if it is stopping location updates
					if (startGPS) {
						Hotspot.hotspotLog(TAG, "task already scheduled");
						return;
					}
				}
				/*
				 * this is a safety check: the service does not reset persisted schedules if
				 * it dies, so in the case of a restart, we don't activate GPS or delay doing so.	
				 */
				int currPid = android.os.Process.myPid();
				int schedPid = mSchedulerItem.getParameterAsInteger(PID);
				if (schedPid != currPid)
				{
					Hotspot.hotspotLog(TAG, "Process ID mismatch (did the service crash?): " +
							"expected "+ schedPid + " found " + currPid);
					sched.cancelScheduleItem(TYPE);
					lm.removeUpdates(locationListener);
					return;
				}
				
				Hotspot.hotspotLog(TAG, 
						"task bssid = " + mBssid + "; location bssid = " + lastBssid + "; startGPS = " + (startGPS?"true":"false"));
				
				if (startGPS)
				{
					// GPS is not started when the last reported BSSID is this task's own or still
					// appears in a fresh scan; any existing listener and pending items of this
					// type are then cleared instead.
					if (lastBssid != null && (lastBssid.equals(mBssid) || scanList.isInScanList(lastBssid))) {
						Hotspot.hotspotLog(TAG,"Don't request location report: last reported network still visible");
						Hotspot.hotspotLog(TAG,"canceling location updates");
						lm.removeUpdates(locationListener);
						sched.cancelScheduleItem(TYPE);
					} else {
						// Recorded before the preference check, so a later start for the same
						// network is skipped even when reporting is switched off.
						hotspotService.setLocationBssid(mBssid);
	   
						SharedPreferences prefs = hotspotService.getSharedPreferences(
								"hotspotservice", Context.MODE_PRIVATE);
						boolean reportLocations = prefs.getBoolean("report-locations", true);
	
						if (reportLocations) {
							Hotspot.hotspotLog(TAG, "requesting location updates");
							Criteria criteria = new Criteria();
							criteria.setAccuracy(Criteria.ACCURACY_FINE);
							criteria.setPowerRequirement(Criteria.POWER_HIGH);
							criteria.setBearingRequired(false);
							criteria.setSpeedRequired(false);
							criteria.setAltitudeRequired(true);
							// Asks for updates at most every 30 s or 10 m, delivered on the
							// service looper; the increment is matched by the decrement in the
							// stop branch.
							lm.requestLocationUpdates(30000,10.0f,criteria,locationListener,hotspotService.getServiceLooper());
							hotspotService.incrementOutstandingThreads("GPS Location Update");
						}
						
						/*
						 * put in the deactivate GPS task
						 */
						nextItem = reportLocations ? getNextSchedulerItem() : null;
						// When reporting is off nextItem is null, so nothing is scheduled and no
						// stop run occurs.
						if (nextItem != null) {
							// The stop item is scheduled only when updates were requested.
							sched.addScheduleItem(nextItem);
							Hotspot.hotspotLog(TAG, 
									"scheduling GPS login task for completion @ " 
									+ new Date(nextItem.getScheduledTime()));
						} else {
							Hotspot.hotspotLog(TAG, "not scheduling GPS login task");								
						}
					}					
				} 
				else
				{
					Hotspot.hotspotLog(TAG,"canceling location updates");
		
					// Stop run: clears any remaining items of this type before removing the
					// listener that the start run registered.
					sched.cancelScheduleItem(TYPE);
					lm.removeUpdates(locationListener);
					hotspotService.decrementOutstandingThreads("GPS Location Update (timeout)");
				}
			} catch (Throwable e) {
				Hotspot.hotspotLog(TAG, "Throwable in thread: " + e.toString());
				Hotspot.hotspotLogStackTrace(TAG, e);
			} finally {
				// Runs on every exit from the inner try, including the early returns, so the
				// running-task marker never outlives this call.
				sched.removeRunningTask(TYPE);
			}
		} 
		catch (Exception e) 
		{
			// Catches failures raised before the inner try, such as a null service instance making
			// getHotspotScheduler throw.
			Hotspot.hotspotLog(TAG, "Exception in execute: " + e.toString());
		}
	}
}
